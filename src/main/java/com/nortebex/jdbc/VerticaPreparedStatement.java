package com.nortebex.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement on a Vertica connection.
 */
public interface VerticaPreparedStatement extends VerticaStatement,
    PreparedStatement
{
}
