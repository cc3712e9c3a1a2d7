-- Stand-in for a Vertica server (not the product): the v_catalog and v_internal views that the driver's
-- metadata queries (dataengine/VMetadataSource) read, built over PostgreSQL's own catalogs. The stand-in runs
-- this file in one transaction at start; it is idempotent and serialised by an advisory lock.
select pg_advisory_xact_lock(5433);
create schema if not exists v_catalog;
create schema if not exists v_internal;

-- The Vertica type of a PostgreSQL type and typmod: type_id is the driver's BaseDataOID; jdbc_type and odbc_type
-- the java.sql.Types / ODBC codes; sql_type_id the ODBC verbose type (9 datetime, 10 interval);
-- sql_datetime_sub the ODBC date/time or interval subcode.
create or replace function v_internal.vtype(t oid, m int,
    out type_id int, out type_name varchar, out jdbc_type int, out odbc_type int, out sql_type_id int,
    out sql_datetime_sub int, out column_size int, out buffer_length int, out decimal_digits int,
    out num_prec_radix int)
language plpgsql immutable as $$
declare
    p int := case when m < 0 then 6 else m end;
    r int;
begin
    case
    when t = 16 then
        type_id := 5; type_name := 'Boolean'; jdbc_type := 16; odbc_type := -7; column_size := 1; buffer_length := 1;
    when t in (20, 21, 23, 26) then
        type_id := 6; type_name := 'Integer'; jdbc_type := -5; odbc_type := -5; column_size := 19; buffer_length := 8;
        decimal_digits := 0; num_prec_radix := 10;
    when t in (700, 701) then
        type_id := 7; type_name := 'Float'; jdbc_type := 8; odbc_type := 8; column_size := 15; buffer_length := 8;
        num_prec_radix := 10;
    when t = 1082 then
        type_id := 10; type_name := 'Date'; jdbc_type := 91; sql_datetime_sub := 1; column_size := 10; buffer_length := 8;
    when t in (1083, 1266) then
        type_id := case when t = 1083 then 11 else 15 end; type_name := case when t = 1083 then 'Time' else 'TimeTz' end;
        jdbc_type := 92; sql_datetime_sub := 2; decimal_digits := p; buffer_length := 8;
        column_size := 8 + case when p > 0 then p + 1 else 0 end + case when t = 1266 then 6 else 0 end;
    when t in (1114, 1184) then
        type_id := case when t = 1114 then 12 else 13 end;
        type_name := case when t = 1114 then 'Timestamp' else 'TimestampTz' end;
        jdbc_type := 93; sql_datetime_sub := 3; decimal_digits := p; buffer_length := 8;
        column_size := 19 + case when p > 0 then p + 1 else 0 end + case when t = 1184 then 6 else 0 end;
    when t = 1186 then
        r := case when m < 0 then 32767 else (m >> 16) & 32767 end;
        p := case when m < 0 or m & 65535 = 65535 then 6 else m & 65535 end;
        sql_datetime_sub := case r when 4 then 1 when 2 then 2 when 8 then 3 when 1024 then 4 when 2048 then 5
            when 4096 then 6 when 6 then 7 when 1032 then 8 when 3080 then 9 when 3072 then 11 when 7168 then 12
            when 6144 then 13 else 10 end;
        type_id := case when sql_datetime_sub in (1, 2, 7) then 114 else 14 end;
        type_name := case when type_id = 114 then 'Interval Year to Month' else 'Interval Day to Second' end;
        jdbc_type := 1111; odbc_type := 100 + sql_datetime_sub; sql_type_id := 10; buffer_length := 8;
        column_size := case when type_id = 114 then 10 else 25 end;
        decimal_digits := case when type_id = 14 then p end;
    when t = 1700 then
        type_id := 16; type_name := 'Numeric'; jdbc_type := 2; odbc_type := 2; num_prec_radix := 10;
        column_size := case when m < 0 then 37 else (m - 4) >> 16 end;
        decimal_digits := case when m < 0 then 15 else (m - 4) & 65535 end;
        buffer_length := column_size + 2;
    when t = 17 then
        type_id := 17; type_name := 'Varbinary'; jdbc_type := -3; odbc_type := -3; column_size := 65000;
        buffer_length := 65000;
    when t = 2950 then
        type_id := 20; type_name := 'Uuid'; jdbc_type := 1111; odbc_type := -11; column_size := 36; buffer_length := 16;
    when t = 1042 then
        type_id := 8; type_name := 'Char'; jdbc_type := 1; odbc_type := 1;
        column_size := case when m < 0 then 65000 else m - 4 end; buffer_length := column_size;
    else
        type_id := 9; type_name := 'Varchar'; jdbc_type := 12; odbc_type := 12;
        column_size := case when t = 1043 and m >= 0 then m - 4 else 65000 end; buffer_length := column_size;
    end case;
    if sql_datetime_sub is not null and sql_type_id is null then
        sql_type_id := 9; odbc_type := jdbc_type;
    end if;
    sql_type_id := coalesce(sql_type_id, odbc_type);
end $$;

create or replace view v_internal.vs_schemata as
select n.oid, n.nspname::varchar(128) as name, pg_get_userbyid(n.nspowner)::varchar(128) as owner_name
from pg_namespace n
where n.nspname not like 'pg\_%' and n.nspname <> 'information_schema';

-- Tables and views of the user schemas and v_catalog / v_internal (as system tables), and this session's
-- temporary tables (schema v_temp_schema).
create or replace view v_internal.vs_tables as
select c.oid, c.relname::varchar(128) as name,
    (case when c.relpersistence = 't' then 'v_temp_schema' else n.nspname end)::varchar(128) as schemaname,
    (case when n.nspname in ('v_catalog', 'v_internal') then 'SYSTEM TABLE'
        when c.relpersistence = 't' then 'LOCAL TEMPORARY'
        when c.relkind in ('v', 'm') then 'VIEW' else 'TABLE' end)::varchar(32) as table_type,
    pg_get_userbyid(c.relowner)::varchar(128) as owner_name
from pg_class c join pg_namespace n on n.oid = c.relnamespace
where c.relkind in ('r', 'p', 'v', 'm', 'f')
    and ((n.nspname not like 'pg\_%' and n.nspname <> 'information_schema') or n.oid = pg_my_temp_schema());

create or replace view v_internal.vs_columns as
select a.attrelid as oid, a.attname::varchar(128) as attname, a.attnum::int as attnum, a.atttypid as typeoid,
    a.atttypmod as typemod, a.attnotnull, a.attidentity
from pg_attribute a join v_internal.vs_tables t on t.oid = a.attrelid
where a.attnum > 0 and not a.attisdropped;

create or replace view v_catalog.all_tables as
select t.schemaname as schema_name, t.oid as table_id, t.name as table_name, t.table_type,
    obj_description(t.oid, 'pg_class')::varchar(8192) as remarks
from v_internal.vs_tables t;

create or replace view v_internal.all_columns as
select t.schemaname as schema_name, t.oid as table_id, t.name as table_name, a.attname as column_name,
    v.type_id as data_type_id, v.jdbc_type, v.odbc_type, v.type_name::varchar(128) as data_type_name,
    v.column_size, v.buffer_length, v.decimal_digits, v.num_prec_radix,
    case when a.attnotnull then 0 else 1 end as nullable,
    col_description(a.oid, a.attnum)::varchar(8192) as remarks,
    pg_get_expr(d.adbin, d.adrelid)::varchar(8192) as column_default,
    v.sql_type_id, v.sql_datetime_sub,
    case when v.type_id in (8, 9, 17) then v.column_size end as char_octet_length,
    a.attnum as ordinal_position,
    (case when a.attnotnull then 'NO' else 'YES' end)::varchar(3) as is_nullable,
    (a.attidentity <> '' or coalesce(pg_get_expr(d.adbin, d.adrelid), '') like 'nextval(%') as is_identity
from v_internal.vs_tables t
join v_internal.vs_columns a on a.oid = t.oid
left join pg_attrdef d on d.adrelid = a.oid and d.adnum = a.attnum
cross join lateral v_internal.vtype(a.typeoid, a.typemod) v;

create or replace view v_catalog.jdbc_columns as
select schema_name, table_id, table_name, column_name, jdbc_type as data_type, data_type_id, data_type_name,
    column_size, buffer_length, decimal_digits, num_prec_radix, nullable, remarks, column_default, sql_type_id,
    sql_datetime_sub, char_octet_length, ordinal_position, is_nullable, is_identity
from v_internal.all_columns;

create or replace view v_catalog.odbc_columns as
select schema_name, table_id, table_name, column_name, odbc_type as data_type, data_type_id, data_type_name,
    column_size, buffer_length, decimal_digits, num_prec_radix, nullable, remarks, column_default, sql_type_id,
    sql_datetime_sub, char_octet_length, ordinal_position, is_nullable, is_identity
from v_internal.all_columns;

create or replace view v_catalog.primary_keys as
select t.schemaname as table_schema, t.name as table_name, a.attname::varchar(128) as column_name,
    k.ord::int as ordinal_position, c.conname::varchar(128) as constraint_name, c.oid as constraint_id
from pg_constraint c
join v_internal.vs_tables t on t.oid = c.conrelid
cross join lateral unnest(c.conkey) with ordinality as k(attnum, ord)
join pg_attribute a on a.attrelid = c.conrelid and a.attnum = k.attnum
where c.contype = 'p';

create or replace view v_catalog.foreign_keys as
select t.schemaname as table_schema, t.name as table_name, a.attname::varchar(128) as column_name,
    k.ord::int as ordinal_position, r.schemaname as reference_table_schema, r.name as reference_table_name,
    ra.attname::varchar(128) as reference_column_name, c.conname::varchar(128) as constraint_name,
    c.oid as constraint_id
from pg_constraint c
join v_internal.vs_tables t on t.oid = c.conrelid
join v_internal.vs_tables r on r.oid = c.confrelid
cross join lateral unnest(c.conkey, c.confkey) with ordinality as k(attnum, refnum, ord)
join pg_attribute a on a.attrelid = c.conrelid and a.attnum = k.attnum
join pg_attribute ra on ra.attrelid = c.confrelid and ra.attnum = k.refnum
where c.contype = 'f';

-- One row per type the stand-in reports. Date/time types have jdbc_type/odbc_type 9 with the subtype 91-93,
-- intervals 10 with the interval type 101-113.
create or replace view v_catalog.types as
select type_id, type_name::varchar(128) as type_name, jdbc_type, jdbc_subtype, odbc_type, odbc_subtype,
    column_size, creation_parameters::varchar(128) as creation_parameters, min_scale, max_scale
from (values
    (5, 'Boolean', 16, null, -7, null, 1, null, null, null),
    (6, 'Integer', -5, null, -5, null, 19, null, 0, 0),
    (7, 'Float', 8, null, 8, null, 15, null, null, null),
    (8, 'Char', 1, null, 1, null, 65000, 'length', null, null),
    (9, 'Varchar', 12, null, 12, null, 65000, 'max length', null, null),
    (10, 'Date', 9, 91, 9, 91, 10, null, null, null),
    (11, 'Time', 9, 92, 9, 92, 15, 'precision', 0, 6),
    (12, 'Timestamp', 9, 93, 9, 93, 26, 'precision', 0, 6),
    (13, 'TimestampTz', 9, 93, 9, 93, 32, 'precision', 0, 6),
    (14, 'Interval Day to Second', 10, 110, 10, 110, 25, 'precision', 0, 6),
    (114, 'Interval Year to Month', 10, 107, 10, 107, 10, null, null, null),
    (15, 'TimeTz', 9, 92, 9, 92, 21, 'precision', 0, 6),
    (16, 'Numeric', 2, null, 2, null, 1024, 'precision,scale', 0, 1024),
    (17, 'Varbinary', -3, null, -3, null, 65000, 'max length', null, null),
    (20, 'Uuid', 1111, null, -11, null, 36, null, null, null)
) as t(type_id, type_name, jdbc_type, jdbc_subtype, odbc_type, odbc_subtype, column_size, creation_parameters,
    min_scale, max_scale);

-- Table grants; privileges is 1 for a plain grant and 131072 for one WITH GRANT OPTION.
create or replace view v_internal.vs_grants as
select t.oid as object_id, t.schemaname as table_schema, t.name as table_name,
    pg_get_userbyid(g.grantor)::varchar(128) as grantor,
    (case when g.grantee = 0 then 'public' else pg_get_userbyid(g.grantee) end)::varchar(128) as grantee,
    g.privilege_type::varchar(32) as privileges_description,
    case when g.is_grantable then 131072 else 1 end as privileges
from v_internal.vs_tables t
join pg_class c on c.oid = t.oid
cross join lateral aclexplode(coalesce(c.relacl, acldefault('r', c.relowner))) g;

create or replace view v_internal.vs_procedures as
select p.oid, n.nspname::varchar(128) as schema_name, p.proname::varchar(128) as procedure_name,
    obj_description(p.oid, 'pg_proc')::varchar(8192) as definition,
    oidvectortypes(p.proargtypes)::varchar(8192) as procedure_argument_types,
    n.nspname not in ('v_catalog', 'v_internal') as user_defined
from pg_proc p join pg_namespace n on n.oid = p.pronamespace
where n.nspname not like 'pg\_%' and n.nspname <> 'information_schema';

-- Arguments (column_type 1 in, 2 inout, 4 out, 3 result column) and the return value (5) of each function.
create or replace view v_internal.odbc_procedure_columns as
select p.schema_name as proc_schema, p.procedure_name as proc_name, coalesce(x.name, '')::varchar(128) as column_name,
    x.kind as column_type, v.jdbc_type as data_type, v.type_name::varchar(128) as type_name, v.column_size,
    v.buffer_length, v.decimal_digits, v.num_prec_radix, 1 as nullable, null::varchar(8192) as remarks,
    v.sql_type_id as sql_data_type, v.sql_datetime_sub, x.ord::int as ordinal_position,
    'YES'::varchar(3) as is_nullable,
    (p.procedure_name || '(' || p.procedure_argument_types || ')')::varchar(8192) as specific_proc_name
from v_internal.vs_procedures p
join pg_proc f on f.oid = p.oid
cross join lateral (
    select a.t, a.name, case a.mode when 'o' then 4 when 'b' then 2 when 't' then 3 else 1 end as kind, a.ord
    from unnest(coalesce(f.proallargtypes, f.proargtypes::oid[]), f.proargmodes, f.proargnames)
        with ordinality as a(t, mode, name, ord)
    union all
    select f.prorettype, null, 5, 0 where f.prorettype <> 'void'::regtype and f.proallargtypes is null
) x
cross join lateral v_internal.vtype(x.t, -1) v;

-- Nodes and routable (KV) queries, see Kv.java. A session's standin.nodes holds the node addresses and
-- standin.node its own node (1-based); the functions live in v_internal, which is on the session's search path.
create or replace view v_catalog.nodes as
select ('v_kvdb_node' || lpad(x.n::text, 4, '0'))::varchar(128) as node_name, x.a::varchar(80) as node_address,
    'UP'::varchar(16) as node_state
from unnest(string_to_array(coalesce(nullif(current_setting('standin.nodes', true), ''), '127.0.0.1'), ','))
    with ordinality as x(a, n);

create or replace function v_internal.local_node_name() returns varchar language sql stable as $$
    select ('v_kvdb_node' || lpad(coalesce(current_setting('standin.node', true), '1'), 4, '0'))::varchar $$;

-- Each user table is its own projection (same name), segmented by its primary key (else its first column).
-- expr turns a literal (%s) into the text the driver's VHash hashes.
create or replace view v_internal.vs_kv_segcols as
select t.oid as table_id, t.schemaname, t.name as table_name, k.pos::int as seg_pos,
    a.attname::varchar(128) as column_name,
    case when a.atttypid = 16 then 'case when %s::boolean then ''t'' else ''f'' end'
        when a.atttypid in (700, 701, 1700) then 'trim_scale(%s::numeric)::text'
        when a.atttypid = 1184 then '%s::timestamp::text'
        when a.atttypid = 1266 then '%s::time::text'
        else '%s::' || format_type(a.atttypid, a.atttypmod) || '::text' end as expr
from v_internal.vs_tables t
cross join lateral unnest(coalesce((select c.conkey from pg_constraint c where c.conrelid = t.oid and c.contype = 'p'),
    (select array[min(b.attnum)] from pg_attribute b where b.attrelid = t.oid and b.attnum > 0 and not b.attisdropped)))
    with ordinality as k(attnum, pos)
join pg_attribute a on a.attrelid = t.oid and a.attnum = k.attnum
where t.table_type = 'TABLE';

create or replace view v_internal.vs_projections as
select oid, name, schemaname from v_internal.vs_tables where table_type = 'TABLE';

create or replace view v_internal.vs_segments as
select oid as proj, 0 as "offset" from v_internal.vs_projections;

create or replace view v_internal.vs_projection_columns as
select c.oid::bigint * 10000 + c.attnum as oid, c.attname as name, c.oid as proj, v.type_id as typeoid, c.typemod
from v_internal.vs_columns c join v_internal.vs_projections p on p.oid = c.oid
cross join lateral v_internal.vtype(c.typeoid, c.typemod) v;

create or replace view v_internal.vs_projection_column_order as
select c.oid::bigint * 10000 + c.attnum as column_id, c.oid as table_id, c.attnum as table_position,
    c.attnum as ordinal_position, s.seg_pos - 1 as sort_position
from v_internal.vs_columns c join v_internal.vs_projections p on p.oid = c.oid
left join v_internal.vs_kv_segcols s on s.table_id = c.oid and s.column_name = c.attname;

create or replace view v_catalog.columns as
select table_id, schema_name as table_schema, table_name, column_name, data_type_name as data_type, data_type_id,
    ordinal_position, is_nullable, column_default
from v_internal.all_columns;

create or replace function v_internal.get_kv_projection_metadata(p text) returns varchar language sql stable as $$
    select coalesce((select s.schemaname || '.' || s.table_name || ' [Segmented: Yes] [Seg Cols: '
        || string_agg(s.column_name, ', ' order by s.seg_pos) || '] [K: 0] [' || s.schemaname || '.' || s.table_name
        || '] [Safe: Yes] [UptoDate: Yes] [Node: '
        || (select string_agg(node_name, ',' order by node_name) from v_catalog.nodes) || ']'
    from v_internal.vs_kv_segcols s where s.table_id = to_regclass(p) group by s.schemaname, s.table_name), '') $$;

-- Node n of N holds the hashes [(n - 1) * 2^32 / N, n * 2^32 / N - 1]: lines of node names, range ends, begins.
create or replace function v_internal.get_projection_segments(p text) returns varchar language sql stable as $$
    select string_agg(node_name, '|' order by n)
        || E'\n' || string_agg((n * 4294967296 / c - 1)::text, '|' order by n)
        || E'\n' || string_agg(((n - 1) * 4294967296 / c)::text, '|' order by n)
    from (select node_name, row_number() over (order by node_name) as n, count(*) over () as c
        from v_catalog.nodes) x $$;

-- VHash of jdbc/kv: the low 32 bits of 64-bit FNV-1a, which only the low 32 bits of basis and prime determine.
create or replace function v_internal.kv_hash(v text[]) returns bigint language plpgsql immutable as $$
declare
    h bigint := 2216829733;
    b bytea;
begin
    for i in 1 .. coalesce(array_length(v, 1), 0) loop
        b := coalesce(convert_to(v[i], 'UTF8'), '\xff'::bytea) || '\x00'::bytea;
        for j in 0 .. length(b) - 1 loop
            h := ((h # get_byte(b, j)) * 435) % 4294967296;
        end loop;
    end loop;
    return h;
end $$;

create or replace function v_internal.kv_node(h bigint) returns int language sql stable as $$
    select max(n)::int
    from (select row_number() over (order by node_name) as n, count(*) over () as c from v_catalog.nodes) x
    where (n - 1) * 4294967296 / c <= h $$;

create or replace function v_internal.get_current_epoch() returns bigint language sql volatile as $$
    select txid_snapshot_xmin(txid_current_snapshot()) $$;

-- The two settings the driver asks for consistent reads: -1, history is kept.
create or replace function v_internal.get_config_parameter(p text) returns varchar language sql stable as $$
    select case when lower(p) in ('historyretentiontime', 'historyretentionepochs') then '-1' end::varchar $$;
