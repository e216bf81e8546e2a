/*
 * Defines the transfer table's schema as an ordered array of 24 columns, each with a name, SQL
 * type text, a value kind and a default object chosen from that kind. A column's position in
 * COLUMNS is its index everywhere else: QueryBuilder turns indices into names through columnAt,
 * and TransferTask reads row values at the same positions, such as 10 for total_bytes.
 */
package app.transfer2;

/**
 * 数据表列定义。
 * 
 * sqlType定义列的Sql类型。如：integer not null default 1
 * 
 * defaultValue定义默认值
 */
public class DbColumn
{
    /**
     * Shared boxed zeros used as defaults, so every long or int column holds the same instance.
     */
    public static final Long DEFAULT_LONG = 0L;
    public static final Integer DEFAULT_INT = 0;
    public String columnName;
    public String sqlType;
    // 0 是字符串，1是long， 2 是int
    public int kind;
    public Object defaultValue;

    /**
     * The default depends only on kind: 2 gives Integer 0, 1 gives Long 0, and any other value an
     * empty string; the default clause inside sqlType is not consulted.
     */
    public DbColumn(String name, String sqlType, int kind)
    {
        columnName = name;
        this.sqlType = sqlType;
        this.kind = kind;
        if (this.kind == 2)
        {
            defaultValue = DEFAULT_INT;
        } else
        {
            if (this.kind == 1)
            {
                defaultValue = DEFAULT_LONG;
            } else
            {
                defaultValue = "";
            }
        }
    }
    /**
     * Assigned in the static block below, which runs after the COLUMNS initializer in textual
     * order, so the array length is already known when it is read.
     */
    public static final int COLUMN_COUNT;
    public static final DbColumn[] COLUMNS =
    {
        new DbColumn("_id", "integer primary key autoincrement", 1),
        // 文件路径
        new DbColumn("f_loc", "text", 0),
        // 首图路径
        new DbColumn("f_thumb", "text", 0),
        // 所属设备
        new DbColumn("p_dev", "text", 0),
        // 所属人
        new DbColumn("p_name", "text", 0),
        new DbColumn("title", "text", 0), 
        // 传输分类
        new DbColumn("cat", "integer", 2),
        new DbColumn("type", "integer", 2),
        new DbColumn("dir", "integer", 2), 
        new DbColumn("local_path", "text", 0),
        new DbColumn("total_bytes", "integer not null default 0", 1),
        // 当前文件字节数
        new DbColumn("cur_bytes", "integer not null default 0", 1), 
        // 传输状态
        new DbColumn("status", "integer", 2),
        // 文件夹内文件个数
        new DbColumn("dir_count", "integer not null default 0", 2),
        // 当前文件在文件夹内的索引
        new DbColumn("dir_cur_index", "integer not null default 0", 2),
        // 创建时间
        new DbColumn("c_time", "integer not null default 0", 1),
        new DbColumn("extra", "text", 0), 
        //文件夹内当前文件传输字节
        new DbColumn("dir_cur_bytes", "integer not null default 0", 2),
        //传输目标设备的id
        new DbColumn("sid", "text", 0),
        //传输目标的tid
        new DbColumn("tid", "text", 0),
        //包名
        new DbColumn("pkg", "text", 0),
        //版本号
        new DbColumn("ver", "integer", 2),
        //数据分组
        new DbColumn("grp", "integer not null default 0", 1),
        //连接方式模式
        new DbColumn("s_mode", "integer not null default 0", 2)
    };

    static
    {
        COLUMN_COUNT = COLUMNS.length;
    }

    public static DbColumn columnAt(int index)
    {
        return COLUMNS[index];
    }
}
