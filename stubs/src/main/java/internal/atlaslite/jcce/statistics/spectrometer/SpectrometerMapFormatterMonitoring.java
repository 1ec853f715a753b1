// Replaces outside code: the library's writer of spectrometer statistics as monitoring lines, written from its callers.
package internal.atlaslite.jcce.statistics.spectrometer;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;

import java.util.List;

/**
 * Writes the statistics of a {@link SpectrometerPairMap} as lines made from templates. The
 * templates hold these tags: <code>${DataPointTag}</code> (the index of the pair, in brackets),
 * <code>${SpectrometerChainIdxTag}</code> (the statistics: 0 since the start, 1 the current
 * interval, 2 the previous one), <code>${SpectrometerNthTag}</code> (count, min, max, mean or
 * weight), <code>${UnitSpaceNthTag}</code> (the name of a unit space),
 * <code>${DataPointValueTag}</code> (the value) and <code>${LineEndTag}</code>.
 */
public class SpectrometerMapFormatterMonitoring
{
	private final String m_pair;
	private final String m_pairChain;
	private final String m_pairChainAspect;
	private final String m_pairChainWeight;
	private final String m_lineEnd;
	private final UnitSpaceFormatterMilliseconds m_unitSpaceFormatter;

	/**
	 * @param pair Template of the line that names a pair.
	 * @param pairChain Template of the line of one of its statistics.
	 * @param pairChainAspect Template of the line of one value of one of its statistics.
	 * @param pairChainWeight Template of the line of the count of one unit space of one of its statistics.
	 * @param outputType Output type; HTML lines end with a break.
	 * @param unitSpaceFormatter Names the unit spaces.
	 */
	public SpectrometerMapFormatterMonitoring(String pair, String pairChain, String pairChainAspect, String pairChainWeight,
			MediaType outputType, UnitSpaceFormatterMilliseconds unitSpaceFormatter) {
		m_pair = pair;
		m_pairChain = pairChain;
		m_pairChainAspect = pairChainAspect;
		m_pairChainWeight = pairChainWeight;
		m_lineEnd = outputType != null && outputType.getType() == MediaType.Type.HTML ? "<br/>\n" : "\n";
		m_unitSpaceFormatter = unitSpaceFormatter;
	}

	/** Writes one pair. */
	void format(StringBuilder sb, int index, String name, List<Spectrometer.BasicStatistics> chain) {
		String dataPoint = "[" + index + "]";
		sb.append(fill(m_pair, dataPoint, null, null, null, name));
		for (int c = 0; c < chain.size(); c++) {
			Spectrometer.BasicStatistics stats = chain.get(c);
			String idx = Integer.toString(c);
			sb.append(fill(m_pairChain, dataPoint, idx, null, null,
				"count=" + stats.getNumericEventCount() + ",min=" + stats.getMinimum() + ",max=" + stats.getMaximum() + ",mean=" + stats.getMean()));
			sb.append(fill(m_pairChainAspect, dataPoint, idx, "count", null, Long.toString(stats.getNumericEventCount())));
			sb.append(fill(m_pairChainAspect, dataPoint, idx, "min", null, Long.toString(stats.getMinimum())));
			sb.append(fill(m_pairChainAspect, dataPoint, idx, "max", null, Long.toString(stats.getMaximum())));
			sb.append(fill(m_pairChainAspect, dataPoint, idx, "mean", null, Long.toString(stats.getMean())));
			long[] counts = stats.getUnitSpaceCounts();
			for (int u = 0; u < counts.length; u++) {
				long lower = u == 0 ? Long.MIN_VALUE : Spectrometer.UNIT_SPACE_BOUNDS[u - 1];
				long upper = u < Spectrometer.UNIT_SPACE_BOUNDS.length ? Spectrometer.UNIT_SPACE_BOUNDS[u] : Long.MAX_VALUE;
				sb.append(fill(m_pairChainWeight, dataPoint, idx, "weight", m_unitSpaceFormatter.format(lower, upper), Long.toString(counts[u])));
			}
		}
	}

	private String fill(String template, String dataPoint, String chainIdx, String nth, String unitSpace, String value) {
		String line = template.replace("${DataPointTag}", dataPoint).replace("${LineEndTag}", m_lineEnd);
		if (chainIdx != null) {
			line = line.replace("${SpectrometerChainIdxTag}", chainIdx);
		}
		if (nth != null) {
			line = line.replace("${SpectrometerNthTag}", nth);
		}
		if (unitSpace != null) {
			line = line.replace("${UnitSpaceNthTag}", unitSpace);
		}
		return line.replace("${DataPointValueTag}", value == null ? "" : value);
	}
}
