/*
 * Holds a card option's text, URL and top flag, set in the constructor and only read afterwards.
 */
package internal.osp.oidp.service.authentication.card;

public class CardOption {

    private String m_Text;
    private String m_Url;
    private boolean m_Top;

    public CardOption(String Text, String url, boolean Top) {
        m_Text = Text;
        m_Url = url;
        m_Top = Top;
    }

    public String getText() {
        return m_Text;
    }

    public String getUrl() {
        return m_Url;
    }

    public boolean getTop() {
        return m_Top;
    }
}
