/*
 * Runs a short JDBC round trip: connects with the URL from the first argument or a default local
 * URL, recreates a three-column table, inserts three rows through one reused prepared statement,
 * prints them in id order, prints the server product name and version, then drops the table.
 * Try-with-resources closes the connection and statement even when a step throws, and main passes
 * any SQLException to its caller.
 */
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects to Vertica, creates a table, inserts rows with a prepared
 * statement, queries them and reads one piece of database metadata.
 * Usage: java -cp target/classes examples/Example.java [url]
 */
public class Example
{
  public static void main(String[] args) throws SQLException
  {
    String url = args.length > 0 ? args[0] : "jdbc:vertica://localhost:5433/test";
    Properties props = new Properties();
    props.setProperty("user", "dbadmin");
    props.setProperty("password", "vertica");
    try (Connection conn = DriverManager.getConnection(url, props);
        Statement stmt = conn.createStatement())
    {
      // Dropping first lets CREATE succeed when a table of this name is already there.
      stmt.execute("DROP TABLE IF EXISTS example_fruit");
      stmt.execute("CREATE TABLE example_fruit (id INTEGER, name VARCHAR(20), price NUMERIC(6,2))");
      String[] names = { "apple", "pear", "plum" };
      try (PreparedStatement ps = conn.prepareStatement(
          "INSERT INTO example_fruit VALUES (?, ?, ?)"))
      {
        for (int i = 0; i < names.length; i++)
        {
          ps.setInt(1, i + 1);
          ps.setString(2, names[i]);
          // The price is 0.75 plus the loop index, so apple 0.75, pear 1.75 and plum 2.75;
          // building from the string keeps exactly two decimals for NUMERIC(6,2).
          ps.setBigDecimal(3, new BigDecimal("0.75").add(BigDecimal.valueOf(i)));
          // Each row is a separate execution; all three parameters are set again before it.
          ps.executeUpdate();
        }
      }
      try (ResultSet rs = stmt.executeQuery(
          "SELECT id, name, price FROM example_fruit ORDER BY id"))
      {
        while (rs.next())
        {
          // Prints lines such as "1 apple 0.75".
          System.out.println(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
        }
      }
      DatabaseMetaData md = conn.getMetaData();
      System.out.println("Server: " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
      // Skipped if any earlier step throws, which leaves the table in place.
      stmt.execute("DROP TABLE example_fruit");
    }
  }
}
