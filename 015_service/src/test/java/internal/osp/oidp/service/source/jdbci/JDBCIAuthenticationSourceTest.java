/*
 * Runs the identity service against an H2 in-memory database instead of its file user store, and
 * checks logins, searches, attribute writes and compiled SQL through the JDBC source. startWith
 * creates and fills USERS on the test's own connection. It then swaps the file source and its data
 * source in the web app's idpcfg.xml for one of the configurations below, starts the framework
 * through WebAppHarness and returns the users source. Tests then add rows, tables or H2 aliases on
 * m_database. Helpers that read m_context or m_database need startWith to run first; stop() after
 * each test shuts the framework down and closes the connection.
 */
package internal.osp.oidp.service.source.jdbci;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HexUtil;
import internal.osp.framework.OSPContext;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.WebAppHarness;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.jdbci.filter.CompiledJdbcFilter;
import internal.osp.oidp.service.source.jdbci.filter.SqlFactory;

public class JDBCIAuthenticationSourceTest
{
    /**
     * Relative to the working directory, so the tests expect to run from a module folder that sits
     * beside the webapp module; startWith reads idpcfg.xml from here.
     */
    private static final Path SERVICES = Path.of("../webapp/src/main/webapp/WEB-INF/conf/current/t1/services");

    /**
     * The same name goes into every data source configuration below and into the test's own
     * connection, so the service and the test read and write one set of tables.
     */
    private static final String URL = "jdbc:h2:mem:jdbcsource";

    /** The web application's users, from a table of an in-memory database instead of the users file. */
    private static final String SOURCE = "<cfgo:JDBCIAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"usersDb\"/>"
            + "<cfgo:JDBCIDataSource id=\"usersDb\" displayName=\"Users database\" dbClass=\"org.h2.Driver\" url=\"" + URL + "\""
            + " adminUserName=\"sa\" adminPassword=\"\"><cfgo:Table name=\"USERS\">"
            + "<cfgo:Column name=\"UID\" use=\"NAMING\" primaryKey=\"true\"/>"
            + "<cfgo:Column name=\"PASSWORD\" use=\"PASSWORD\"%s/></cfgo:Table></cfgo:JDBCIDataSource>";

    /** The same users checked by stored procedures on their default SQL templates (H2 aliases of the methods below). */
    private static final String PROCEDURES = "<cfgo:JDBCIAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"usersDb\" pluginAutoConfig=\"false\">"
            + "<cfgo:JDBCProcAuthPlugin id=\"pwd\" displayName=\"Password\" procedureName=\"CHECK_PASSWORD\"/>"
            + "<cfgo:JDBCProcAccountStatusPlugin id=\"status\" displayName=\"Status\" procedureName=\"IS_ENABLED\"/></cfgo:JDBCIAuthenticationSource>"
            + "<cfgo:JDBCIDataSource id=\"usersDb\" displayName=\"Users database\" dbClass=\"org.h2.Driver\" url=\"" + URL + "\""
            + " adminUserName=\"sa\" adminPassword=\"\"><cfgo:Table name=\"USERS\" alias=\"u\">"
            + "<cfgo:Column name=\"UID\" use=\"NAMING\" primaryKey=\"true\"/></cfgo:Table></cfgo:JDBCIDataSource>";

    /** The users with their mail addresses in a second table, one row a mail address. */
    private static final String MAILS = "<cfgo:JDBCIAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"usersDb\"/>"
            + "<cfgo:JDBCIDataSource id=\"usersDb\" displayName=\"Users database\" dbClass=\"org.h2.Driver\" url=\"" + URL + "\""
            + " adminUserName=\"sa\" adminPassword=\"\"><cfgo:Table name=\"USERS\" alias=\"u\" primary=\"true\">"
            + "<cfgo:Column name=\"UID\" use=\"NAMING\" primaryKey=\"true\"/><cfgo:Column name=\"PASSWORD\" use=\"PASSWORD\"/></cfgo:Table>"
            + "<cfgo:Table name=\"MAILS\" alias=\"m\"><cfgo:Column name=\"UID\"><cfgo:ForeignKey table=\"USERS\" column=\"UID\"/></cfgo:Column>"
            + "<cfgo:Column name=\"MAIL\"/></cfgo:Table></cfgo:JDBCIDataSource>";

    /**
     * Set by startWith and stopped after each test.
     */
    private OSPContext m_context;

    /**
     * Null until startWith opens it, which is why stop() checks it before closing.
     */
    private Connection m_database;

    @AfterEach
    void stop() throws Exception
    {
        // Runs before the connection closes, so the framework shuts down while its tables still
        // exist.
        WebAppHarness.stop(m_context);
        if (null != m_database)
        {
            m_database.close();
        }
    }

    /**
     * Starts the framework over the web application's identity service with its users in a table
     * (alice with the stored password given), the password column with the attributes given.
     */
    private JDBCIAuthenticationSource start(Path webApp, String passwordColumn, String storedPassword) throws Exception
    {
        // The column attributes fill the %s of SOURCE as they stand, so they carry their own
        // leading space: an empty string gives a plain PASSWORD column, while
        // hashAlgorithm="SHA256" with a space in front lands right after use="PASSWORD".
        return startWith(webApp, String.format(SOURCE, passwordColumn), storedPassword);
    }

    private JDBCIAuthenticationSource startWith(Path webApp, String source, String storedPassword) throws Exception
    {
        // The open connection keeps the in-memory database for the service.
        m_database = DriverManager.getConnection(URL, "sa", "");
        // The table must exist before the service starts; PASSWORD is wide enough for the 64 hex
        // characters of a SHA-256 hash, and configurations that declare no password column still
        // get the column.
        m_database.createStatement().execute("CREATE TABLE USERS (UID VARCHAR(64) PRIMARY KEY, PASSWORD VARCHAR(128))");
        try (PreparedStatement insert = m_database.prepareStatement("INSERT INTO USERS (UID, PASSWORD) VALUES (?, ?)"))
        {
            insert.setString(1, "alice");
            // May be the empty string, as in the procedures test, whose configuration names no
            // password column.
            insert.setString(2, storedPassword);
            insert.executeUpdate();
        }
        // (?s) lets .* run across lines, and the greedy match takes everything from the first
        // FileAuthenticationSource to the last closing FileDataSource; quoteReplacement keeps any
        // $ or backslash in the configuration literal instead of reading it as a group reference.
        m_context = WebAppHarness.startService(webApp, Files.readString(SERVICES.resolve("idpcfg.xml"))
                .replaceAll("(?s)<cfgo:FileAuthenticationSource .*</cfgo:FileDataSource>", Matcher.quoteReplacement(source)));

        NIDPAuthenticationService idp = (NIDPAuthenticationService) m_context.getTenant("t1").getService("idp");
        // A configuration the service cannot use shows up here as a state other than started.
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, idp.getState());
        // assertInstanceOf returns the source already cast, so a wrong source type fails here
        // rather than at first use.
        return assertInstanceOf(JDBCIAuthenticationSource.class, idp.getConfigurationManager().getAuthSource("users"));
    }

    @Test
    void thePasswordIsCheckedAgainstTheUsersTable(@TempDir Path webApp) throws Exception
    {
        JDBCIAuthenticationSource users = start(webApp, "", "alice-password");
        // Right password, then wrong password, then a name with no row: only the first may log in.
        assertTrue(WebAppHarness.login(users, "alice", "alice-password"));
        assertFalse(WebAppHarness.login(users, "alice", "bob-password"));
        assertFalse(WebAppHarness.login(users, "carol", "alice-password"));
    }

    @Test
    void aHashedPasswordColumnIsComparedWithTheHashOfThePassword(@TempDir Path webApp) throws Exception
    {
        // Stores the hex text of the SHA-256 digest of the UTF-8 password, 64 characters for the
        // 32 bytes.
        String hash = HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest("alice-password".getBytes(StandardCharsets.UTF_8)));
        JDBCIAuthenticationSource users = start(webApp, " hashAlgorithm=\"SHA256\"", hash);
        assertTrue(WebAppHarness.login(users, "alice", "alice-password"));
        // Sending the stored hash itself fails, so the column is not compared as plain text.
        assertFalse(WebAppHarness.login(users, "alice", hash));
    }

    /** Password procedure: the result, then the user name and the password. */
    public static Boolean checkPassword(Boolean result, String uid, String password)
    {
        // Ignores the result argument; alice with alice-password gives true, and so does bob with
        // bob-password, which leaves the refusal of bob to the status procedure.
        return (uid + "-password").equals(password);
    }

    /** Account status procedure: the result, then the user name; only alice is enabled. */
    public static Boolean isEnabled(Boolean result, String uid)
    {
        return "alice".equals(uid);
    }

    @Test
    void storedProceduresOnTheirDefaultTemplatesCheckThePasswordAndTheAccountStatus(@TempDir Path webApp) throws Exception
    {
        // The procedures configuration names no password column, so alice's stored password is
        // left empty and only CHECK_PASSWORD decides.
        JDBCIAuthenticationSource users = startWith(webApp, PROCEDURES, "");
        // bob gets a row, so he is a known user, with a PASSWORD that stays null.
        m_database.createStatement().execute("INSERT INTO USERS (UID) VALUES ('bob')");
        // getClass().getName() gives the fully qualified class name H2 needs to find the public
        // static methods above.
        m_database.createStatement().execute("CREATE ALIAS CHECK_PASSWORD FOR \"" + getClass().getName() + ".checkPassword\"");
        m_database.createStatement().execute("CREATE ALIAS IS_ENABLED FOR \"" + getClass().getName() + ".isEnabled\"");
        assertTrue(WebAppHarness.login(users, "alice", "alice-password"));
        assertFalse(WebAppHarness.login(users, "alice", "bob-password"));
        // bob passes CHECK_PASSWORD with bob-password, so this refusal can come only from
        // IS_ENABLED.
        assertFalse(WebAppHarness.login(users, "bob", "bob-password"));
    }

    /** Starts the users with their mails (alice with none yet) and returns their data source. */
    private JDBCISource startMails(Path webApp) throws Exception
    {
        startWith(webApp, MAILS, "alice-password");
        m_database.createStatement().execute("CREATE TABLE MAILS (UID VARCHAR(64), MAIL VARCHAR(16))");
        NIDPAuthenticationService idp = (NIDPAuthenticationService) m_context.getTenant("t1").getService("idp");
        // The usersDb data source, which carries the m alias of MAILS that the attribute names
        // below use.
        return (JDBCISource) idp.getConfigurationManager().getDataSourceManager().get("usersDb");
    }

    private String mails(String uid) throws Exception
    {
        // LISTAGG folds all of the user's MAIL rows into one value; the aggregate always gives one
        // row, whose value is SQL NULL, read as null, when the user has no mails.
        ResultSet rs = m_database.createStatement().executeQuery("SELECT LISTAGG(MAIL) FROM MAILS WHERE UID = '" + uid + "'");
        rs.next();
        return rs.getString(1);
    }

    @Test
    void aMailTooLongForItsColumnIsReportedAsNotSaved(@TempDir Path webApp) throws Exception
    {
        JDBCISource db = startMails(webApp);
        // The identifier names the row by its naming column, UID=alice.
        StringObjectIdentifier alice = new StringObjectIdentifier("UID=alice");
        // The m. prefix is the alias that the MAILS configuration gives the MAILS table.
        db.setAttributes(null, alice, List.of(Map.entry("m.MAIL", List.of("a@example.com"))));
        assertEquals("a@example.com", mails("alice"));
        // The second address is 23 characters, over the 16 of the MAIL column, so the write fails
        // with an outcome exception.
        assertThrows(CoreExceptionWithOutcome.class,
                () -> db.setAttributes(null, alice, List.of(Map.entry("m.MAIL", List.of("a@example.com", "alice.smith@example.com")))));
        // The earlier mail is still there, so the failed write changed none of alice's mails.
        assertEquals("a@example.com", mails("alice"));
    }

    @Test
    void aUserIsCreatedWithAnEmptyListOfMails(@TempDir Path webApp) throws Exception
    {
        JDBCISource db = startMails(webApp);
        // The naming attribute is u.UID and the mail list is empty, so only the user row is
        // expected, with no MAILS rows.
        db.createObject(null, "u.UID", List.of(Map.entry("u.UID", List.of("carol")), Map.entry("m.MAIL", List.of())),
                null, LogMessageBuilder.NULL_INSTANCE, 0);
        ResultSet rs = m_database.createStatement().executeQuery("SELECT COUNT(*) FROM USERS WHERE UID = 'carol'");
        rs.next();
        assertEquals(1, rs.getInt(1));
        // null here means carol has no MAILS row, as mails() reads it.
        assertNull(mails("carol"));
    }

    /** The names of the users that the filter finds. */
    private static Collection<String> found(JDBCIAuthenticationSource users, SelectExpressionBuilder<MatchingExpression> filter) throws Exception
    {
        // A sorted set makes the comparison independent of result order and folds a user found
        // twice into one name.
        Collection<String> names = new TreeSet<>();
        for (NIDPPrincipal user : users.searchUser(null, filter.toExpression(), null, true))
        {
            names.add(user.getUserIdentifier());
        }
        return names;
    }

    /** A constant left of the column compares the column from the other side, also under a NOT. */
    @Test
    void aConstantLeftOfTheColumnIsComparedFromTheOtherSide(@TempDir Path webApp) throws Exception
    {
        JDBCIAuthenticationSource users = start(webApp, "", "alice-password");
        // bob and carol get rows without passwords; in UID order alice < bob < carol.
        m_database.createStatement().execute("INSERT INTO USERS (UID) VALUES ('bob'), ('carol')");
        assertEquals(new TreeSet<>(List.of("carol")),
                found(users, SelectExpressionBuilder.newMatchingInstance().value("bob").lessThan().target("UID")));
        assertEquals(new TreeSet<>(List.of("alice", "bob")),
                found(users, SelectExpressionBuilder.newMatchingInstance().not().lparen().value("bob").lessThan().target("UID").rparen()));
    }

    /** A filter on the mails table joins it even when no mail is asked for. */
    @Test
    void aFilterOnAColumnOfTheMailsTableFindsItsUser(@TempDir Path webApp) throws Exception
    {
        JDBCIAuthenticationSource users = startWith(webApp, MAILS, "alice-password");
        // H2 runs the semicolon-separated statements in one call; MAILS is made after the service
        // has started.
        m_database.createStatement().execute("INSERT INTO USERS (UID) VALUES ('bob'); CREATE TABLE MAILS (UID VARCHAR(64), MAIL VARCHAR(16));"
                + "INSERT INTO MAILS VALUES ('alice', 'a@example.com'), ('bob', 'b@example.com')");
        assertEquals(new TreeSet<>(List.of("alice")),
                found(users, SelectExpressionBuilder.newMatchingInstance().target("m.MAIL").equal().value("a@example.com")));
    }

    /** Asked for the mails alone (the source itself always adds the user key), the SQL joins the mails table. */
    @Test
    void onlyTheMailsAreReadFromTheJoinedTable(@TempDir Path webApp) throws Exception
    {
        JDBCISource db = startMails(webApp);
        m_database.createStatement().execute("INSERT INTO MAILS VALUES ('alice', 'a@example.com')");
        // Compiles straight from the data source through SqlFactory, without the authentication
        // source, with only m.MAIL requested.
        CompiledJdbcFilter filter = SqlFactory.newInstance(db).compile(
                SelectExpressionBuilder.newMatchingInstance().target("m.MAIL").equal().value("a@example.com").toExpression(), NullAttrNameMapper.INSTANCE, List.of("m.MAIL"));
        // Comparing the whole text of the result means any further column read for the row would
        // make it differ.
        assertEquals("{={m.MAIL=[a@example.com]}}", filter.execute(m_database, NullSourceAttrValues.INSTANCE).toString());
    }

    /** A configured build rule is used for the SQL and kept when the configuration is written and read again. */
    @Test
    void aConfiguredBuildRuleIsUsedAndWrittenBack(@TempDir Path webApp) throws Exception
    {
        // Inserts a BuildRules element ahead of the USERS table that turns off AS between a table
        // and its alias.
        JDBCIAuthenticationSource users = startWith(webApp, MAILS.replace("<cfgo:Table name=\"USERS\"",
                "<cfgo:BuildRules TABLE_ALIAS_USING_AS=\"false\"/><cfgo:Table name=\"USERS\""), "alice-password");
        assertTrue(WebAppHarness.login(users, "alice", "alice-password"));
        // With the rule off, the FROM clause reads USERS u with no AS.
        assertTrue(users.compile(SelectExpressionBuilder.newMatchingInstance().target("UID").equal().value("alice").toExpression())
                .toString().contains("FROM USERS u\n"));
        NIDPAuthenticationService idp = (NIDPAuthenticationService) m_context.getTenant("t1").getService("idp");
        // getConfig gives the configuration the running data source was built from.
        CFGJDBCIDataSource written = ((JDBCISource) idp.getConfigurationManager().getDataSourceManager().get("usersDb")).getConfig();
        // append(null) writes that configuration and newInstance reads it back; the rule is looked
        // up with a default of true, so false proves it survived the round trip.
        assertFalse(CFGJDBCIDataSource.getFactory().newInstance(written.append(null)).getBuildRules()
                .getBooleanRule(CFGJDBCIDataSource.CFGBuildRules.JDBCBuildRules.TABLE_ALIAS_USING_AS, true));
    }
}
