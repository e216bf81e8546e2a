/*
 * Compares a record value with a condition argument using a rule picked by index from one of two
 * eight-entry tables. getMatcher asks DbColumn for the field's kind: kind 0 uses the string table,
 * kinds 1 and 2 the numeric one, any other kind a matcher that always fails. Both tables share the
 * rule order equal, not equal, less or equal, less than, greater or equal, greater than, in list,
 * not in list, so a rule id means the same test for either kind; the string ordering rules never
 * match.
 */
package app.share3;

import app.transfer2.DbColumn;

import java.util.List;

public class MatchRules
{
    public static abstract class Matcher
    {
         /**
          * The first argument is the record's value and the second the condition's; the
          * implementations here return false rather than throwing on values of the wrong type.
          */
         abstract public boolean matches(Object dataFromRecord, Object conditionArgument);
    }

    public static class EqualNumber extends Matcher
    {
        /**
         * The same reference, both null included, matches; otherwise both must be Numbers compared
         * as long, so 3 and 3.9 both become 3 and match.
         */
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return true;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() == ((Number)b).longValue();
        }
    }

    /**
     * Not the negation of EqualNumber: a null or non-number argument makes both return false.
     */
    public static class NotEqualNumber extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return false;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() != ((Number)b).longValue();
        }
    }

    /**
     * As in the other inclusive comparisons, identical references count as a match, while the
     * strict ones reject them.
     */
    public static class GreaterOrEqual extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return true;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() >= ((Number)b).longValue();
        }
    }

    public static class GreaterThan extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return false;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() > ((Number)b).longValue();
        }
    }

    public static class LessThan extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return false;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() < ((Number)b).longValue();
        }
    }

    public static class LessOrEqual extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return true;
            }

            if (b == null || !isNumberPair(a, b)) {
                return false;
            }

            return ((Number)a).longValue() <= ((Number)b).longValue();
        }
    }


    public static class StringInList extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            // contains compares by equals with each list element, so matching is exact and
            // case-sensitive.
            if (!(b instanceof List) || !(a instanceof String)) {
                return false;
            }

            return ((List) b).contains(a);
        }
    }

    public static class StringNotInList extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (!(b instanceof List) || !(a instanceof String)) {
                return false;
            }

            return !((List) b).contains(a);
        }
    }

    public static class NumberInList extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (!(b instanceof List) || !(a instanceof Number)) {
                return false;
            }

            List<Object> list = (List)b;

            // Items that are not Numbers are skipped; values compare as long, so a list holding
            // 2.5 matches a record value of 2.
            for (Object item : list) {
                if (item instanceof Number) {
                    long lhs = ((Number)item).longValue();
                    long rhs = ((Number)a).longValue();
                    if (lhs == rhs) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static class NumberNotInList extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            // On wrong types this returns false, but an empty list, or one with no numbers, gives
            // true.
            if (!(b instanceof List) || !(a instanceof Number)) {
                return false;
            }

            List<Object> list = (List)b;

            for (Object item : list) {
                if (item instanceof Number) {
                    long lhs = ((Number)item).longValue();
                    long rhs = ((Number)a).longValue();
                    if (lhs == rhs) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public static class EqualObject extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return true;
            }

            // Despite the class name, only two Strings are compared; other object types never
            // match.
            if (b == null || !isStringPair(a, b)) {
                return false;
            }

            return b.equals(a);
        }
    }

    public static class NotEqualObject extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            if (a == b) {
                return false;
            }

            if (b == null || !isStringPair(a, b)) {
                return false;
            }

            return b.equals(a) == false;
        }
    }

    public static class NeverMatcher extends Matcher
    {
        @Override
        public boolean matches(Object a, Object b)
        {
            return false;
        }
    }

    public static boolean isStringPair(Object a, Object b)
    {
        return areStrings(a, b);
    }

    public static boolean isNumberPair(Object a, Object b)
    {
        return areNumbers(a, b);
    }

    public static boolean areNumbers(Object a, Object b) {
        return (a instanceof Number) && (b instanceof Number);
    }

    public static boolean areStrings(Object a, Object b) {
        return (a instanceof String) && (b instanceof String);
    }

    /**
     * ruleId must lie in 0..7 or the array lookup throws; kinds 1 and 2 share the numeric table.
     */
    public static Matcher getMatcher(int fieldId, int ruleId)
    {
        int fieldType = DbColumn.columnAt(fieldId).kind;

        if (fieldType == 0) {
            return typedMatchers[ruleId];
        }
        else if (fieldType == 2) {
            return matchers[ruleId];
        }
        else if (fieldType == 1) {
            return matchers[ruleId];
        }
        else {
            return new NeverMatcher();
        }
    }

    /**
     * Shared instance filling the ordering slots of the string table.
     */
    public static Matcher neverMatcher = new NeverMatcher();

    public static Matcher[] matchers = {
        new EqualNumber(),
        new NotEqualNumber(),
        new LessOrEqual(),
        new LessThan(),
        new GreaterOrEqual(),
        new GreaterThan(),
        new NumberInList(),
        new NumberNotInList()
    };

    /**
     * Slots 2 to 5 hold neverMatcher, so ordering rules on a string field always fail.
     */
    public static Matcher[] typedMatchers = {
        new EqualObject(),
        new NotEqualObject(),
        neverMatcher,
        neverMatcher,
        neverMatcher,
        neverMatcher,
        new StringInList(),
        new StringNotInList()
    };
}
