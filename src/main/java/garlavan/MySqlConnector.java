/*
 * Keeps one JDBC connection to the local haven database and records forwarded requests in its
 * requests table. mysqlconn has to succeed before insert, because insert uses the field it sets.
 * The connection is reused across calls and reopened only when it fails a validity check.
 */
package garlavan;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MySqlConnector {

        private Connection conn;

        public boolean mysqlconn() {

                try {
                        // A connection that MySQL dropped is opened again at the next check.
                        if (conn == null || !conn.isValid(5)) {
                                conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/haven", "MYSQL_USER", "MYSQL_PASSWORD");
                        }
                        // Checked again after opening so the result reflects a live connection;
                        // isValid waits at most 5 seconds.
                        return conn.isValid(5);

                } catch (SQLException e) {
                        System.out.println("MYSQL CONNECTION ERROR: " + e.getMessage());
                        return false;
                }
        }

        /**
         * Writes one row per call with no check for a RequestNumber that is already stored.
         */
        public void insert(String RequestNumber, String message, int RMQcount) {

                try (PreparedStatement stmt = conn.prepareStatement(
                                "INSERT INTO requests (RequestNumber, message, RMQcount) VALUES (?, ?, ?)")) {
                        stmt.setString(1, RequestNumber);
                        stmt.setString(2, message);
                        stmt.setInt(3, RMQcount);
                        stmt.executeUpdate();
                        System.out.println("MYSQLINSERTDone");

                } catch (SQLException e) {
                        // The request still goes on to JMS.
                        e.printStackTrace();
                }
        }

}
