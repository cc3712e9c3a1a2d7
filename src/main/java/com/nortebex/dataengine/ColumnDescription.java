/*
 * Holds one column's names, wire type data and SQL type in final fields that the constructor
 * checks once. Nullability is the only value that can change after construction. It starts as
 * columnNullableUnknown until setNullable is called. To change a column's format, a caller builds
 * a new instance and copies the nullability across itself.
 */
package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.exceptions.NumericOverflowException;

import java.sql.ResultSetMetaData;

/**
 * One column of a row description: names, wire type (OID, type modifier, length, format) and the SQL view of it.
 */
public class ColumnDescription implements IColumn
{
    private final String m_name;
    private final String m_schemaName;
    private final String m_tableName;
    private final String m_tableAlias;
    private final int m_sqlType;
    private final int m_typeOID;
    private final int m_typeModifier;
    private final int m_typeLength;
    /**
     * Stored as given; the constructor does not check it against 0 or 1.
     */
    private final int m_formatCode;
    private final String m_typeName;
    private final int m_columnLength;
    private final int m_precision;
    private final int m_scale;
    /**
     * Stays columnNullableUnknown unless setNullable is called.
     */
    private int m_nullable = ResultSetMetaData.columnNullableUnknown;

    /**
     * @param schemaName the schema (database) name, "" when unknown
     * @throws NumericOverflowException if a size is negative where it must not be
     */
    public ColumnDescription(String name, String schemaName, String tableName, String tableAlias, int sqlType,
                             int typeOID, int typeModifier, int typeLength, int formatCode, String typeName,
                             int columnLength, int precision, int scale) throws NumericOverflowException
    {
        // Checked before any field is set; scale, type length and type modifier are not checked,
        // so -1 there is accepted, while a columnLength of -1 throws a NumericOverflowException
        // naming the column.
        if (columnLength < 0 || precision < 0)
        {
            throw new NumericOverflowException("Column size out of range for column " + name);
        }
        m_name = name;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_tableAlias = tableAlias;
        m_sqlType = sqlType;
        m_typeOID = typeOID;
        m_typeModifier = typeModifier;
        m_typeLength = typeLength;
        m_formatCode = formatCode;
        m_typeName = typeName;
        m_columnLength = columnLength;
        m_precision = precision;
        m_scale = scale;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public String getTableAlias()
    {
        return m_tableAlias;
    }

    public int getSQLType()
    {
        return m_sqlType;
    }

    public int getTypeOID()
    {
        return m_typeOID;
    }

    public int getTypeModifier()
    {
        return m_typeModifier;
    }

    public int getTypeLength()
    {
        return m_typeLength;
    }

    /** 0 text, 1 binary. */
    public int getFormatCode()
    {
        return m_formatCode;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public int getColumnLength()
    {
        return m_columnLength;
    }

    public int getPrecision()
    {
        return m_precision;
    }

    public int getScale()
    {
        return m_scale;
    }

    /** A java.sql.ResultSetMetaData nullability constant. */
    public int getNullable()
    {
        return m_nullable;
    }

    public void setNullable(int nullable)
    {
        m_nullable = nullable;
    }

    @Override
    public String toString()
    {
        // Column name and type name separated by one space, so "id" and "Integer" give "id
        // Integer".
        return m_name + " " + m_typeName;
    }
}
