package com.nortebex.jdbc;

import java.sql.Statement;

/**
 * A statement on a Vertica connection.
 */
public interface VerticaStatement extends Statement
{
}
