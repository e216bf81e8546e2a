/*
 * Collects filter criteria and sort keys for the transfer table and serves them two ways: as an
 * SQL where clause with ? placeholders plus an argument array, and as an in-memory test of a Row
 * through each criterion's matcher. buildWhere and getArgs walk the same criteria list in the same
 * order, so the nth placeholder pairs with the nth argument. criteriaColumns records which columns
 * are filtered, which lets TransferScheduler skip row changes that cannot affect the result.
 */
package app.transfer2;

import java.util.LinkedList;
import java.util.List;

import app.share3.CacheValidator;
import app.share3.Row;
import app.share3.MatchRules;

public class QueryBuilder
{
    /**
     * Starts from CacheValidator.none() and gains each criterion's column in addCriterion;
     * TransferScheduler.updateTask checks changed rows against it.
     */
    public int criteriaColumns = CacheValidator.none();
    public StringBuffer orderBy = new StringBuffer();
    public List<Criterion> criteria = new LinkedList<>();

    public void addCriterion(Criterion cri)
    {
        criteriaColumns = CacheValidator.withBit(criteriaColumns, cri.column);
        criteria.add(cri);
    }

    /**
     * 
     * @param col
     * @param dir 0 is asc, otherwise desc
     */
    public void addOrder(int col, int dir)
    {
        // Each call appends one sort key after a comma, so call order is sort priority;
        // addOrder(15, 1) then addOrder(0, 0) yields "c_time desc, _id asc".
        if (orderBy.length() > 0)
        {
            orderBy.append(", ");
        }
        orderBy.append(DbColumn.columnAt(col).columnName);
        if (dir == 0)
            orderBy.append(" asc");
        else
            orderBy.append(" desc");
    }

    /**
     * Joins criteria with and; for status (column 12, operator 0) and cat (column 6, operator 6
     * with two values) the result is "status=? and cat in (?,?)". Returns null rather than an
     * empty string when there are no criteria.
     */
    public String buildWhere()
    {
        if (criteria.size() == 0)
            return null;
        StringBuffer sb = new StringBuffer();
        boolean and = false;
        for (Criterion cri : criteria)
        {
            if (and)
            {
                sb.append(" and ");
            }
            sb.append(DbColumn.columnAt(cri.column).columnName);
            sb.append(operatorSymbol(cri.operator));
            Criterion.appendTo(cri, sb);
            if (!and)
                and = true;
        }
        return sb.toString();
    }

    /**
     * Maps operator codes 0 to 7 to SQL operators, and any other code to "="; the in and not in
     * forms carry spaces because the placeholder list is appended directly after them.
     */
    public final String operatorSymbol(int op)
    {
        if (op == 0)
            return "=";
        if (op == 1)
            return "<>";
        if (op == 6)
        {
            return " in ";
        }
        if (op == 7)
        {
            return " not in ";
        }
        if (op == 5)
            return ">";
        if (op == 4)
            return ">=";
        if (op == 3)
            return "<";
        if (op == 2)
            return "<=";
        return "=";
    }

    /**
     * One condition on one column: operators 6 and 7 compare against the values list, every other
     * operator against the single value.
     */
    public static class Criterion
    {
        public int operator;
        public int column;
        public MatchRules.Matcher matcher;
        public Object value;
        public List<Object> values = new LinkedList<>();

        /**
         * The matcher is looked up once here from column and operator, so changing either field
         * later keeps the earlier matcher.
         */
        public Criterion(int op, int column)
        {
            this.operator = op;
            this.column = column;
            matcher = MatchRules.getMatcher(this.column, this.operator);
        }

        public static Object getValue(Criterion cri)
        {
            return cri.resolveValue();
        }

        public static void appendTo(Criterion cri, StringBuffer sb)
        {
            cri.appendPlaceholders(sb);
        }

        public static void addArgs(Criterion cri, List<String> args)
        {
            cri.collectArgs(args);
        }

        /**
         * Sets value and also appends to values, so for scalar operators the last call wins while
         * for in lists every call adds an element.
         */
        public void setValue(Object o)
        {
            value = o;
            values.add(o);
        }

        public final Object resolveValue()
        {
            if (operator == 6 || operator == 7)
            {
                return values;
            }
            return value;
        }

        public final void collectArgs(List<String> args)
        {
            if (operator == 6 || operator == 7)
            {
                for (Object v : values)
                {
                    args.add(String.valueOf(v));
                }
            } else
                args.add(String.valueOf(value));
        }

        public final void appendPlaceholders(StringBuffer sb)
        {
            if (operator == 6 || operator == 7)
            {
                sb.append("(");
                // An empty list renders as () and collectArgs adds nothing, so placeholders and
                // arguments still line up.
                if (values.size() > 0)
                {
                    for (int i = 0; i < values.size() - 1; i++)
                    {
                        sb.append("?,");
                    }
                    sb.append("?");
                }
                sb.append(")");
            } else
            {
                sb.append("?");
            }
        }
    }

    /**
     * Every criterion must hold; the first failing matcher returns false, and no criteria means
     * every row matches.
     */
    public boolean matches(Row task)
    {
        if (criteria.size() == 0)
        {
            return true;
        }
        for (Criterion crit : criteria)
        {
            Object v = task.getValue(crit.column);
            if (!crit.matcher.matches(v, Criterion.getValue(crit)))
                return false;
        }
        return true;
    }

    /**
     * For the buildWhere example with status 3 and cat 1 and 2, the array is ["3", "1", "2"], each
     * value converted with String.valueOf.
     */
    public String[] getArgs()
    {
        List<String> args = new LinkedList<>();
        for (Criterion cri : criteria)
        {
            Criterion.addArgs(cri, args);
        }
        return args.toArray(new String[args.size()]);
    }

    public int getCriteriaColumns()
    {
        return criteriaColumns;
    }

    public String getOrderBy()
    {
        if (orderBy.length() > 0)
        {
            return orderBy.toString();
        }
        return null;
    }
}
