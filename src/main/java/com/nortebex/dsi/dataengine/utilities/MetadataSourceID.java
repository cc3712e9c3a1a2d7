package com.nortebex.dsi.dataengine.utilities;

/**
 * The kinds of catalog metadata a metadata source can produce.
 */
public enum MetadataSourceID {
   CATALOG_ONLY,
   CATALOG_SCHEMA_ONLY,
   SCHEMA_ONLY,
   TABLETYPE_ONLY,
   TABLES,
   COLUMNS,
   COLUMN_PRIVILEGES,
   TABLE_PRIVILEGES,
   PRIMARY_KEYS,
   FOREIGN_KEYS,
   SPECIAL_COLUMNS,
   PSEUDO_COLUMNS_JDBC41,
   TYPE_INFO,
   FUNCTIONS_JDBC4,
   FUNCTION_COLUMNS_JDBC4,
   PROCEDURES,
   PROCEDURE_COLUMNS
}
