package fr.gardevex.caller;

import java.util.Calendar;

/**
 * Standard 5-field cron expressions: minute, hour, day of month, month, day of week (0 or 7 for
 * Sunday). Each field is *, a number, a range a-b, a list a,b,... or a step *&#47;n or a-b/n.
 */
public class CronEvaluator {

    private static final int[] MIN = {0, 0, 1, 1, 0};
    private static final int[] MAX = {59, 23, 31, 12, 7};
    private static final String[] DAYS = {"dim", "lun", "mar", "mer", "jeu", "ven", "sam", "dim"};

    /** Searching stops after eight years, enough for a 29 February. */
    private static final int SEARCH_YEARS = 8;

    public static boolean isValid(String expression) {
        return parse(expression) != null;
    }

    /**
     * The first minute strictly after afterMillis, in the device's time zone, that the expression
     * matches; Long.MAX_VALUE for an invalid expression or one that no date matches.
     */
    public static long getNextTriggerMillis(String expression, long afterMillis) {
        boolean[][] f = parse(expression);
        if (f == null) return Long.MAX_VALUE;
        String[] parts = expression.trim().split("\\s+");
        // As in cron, when both day fields are restricted a day matching either one counts.
        boolean eitherDay = !parts[2].startsWith("*") && !parts[4].startsWith("*");

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(afterMillis);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);
        int lastYear = c.get(Calendar.YEAR) + SEARCH_YEARS;

        while (c.get(Calendar.YEAR) <= lastYear) {
            if (!f[3][c.get(Calendar.MONTH) + 1]) {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.MONTH, 1);
                continue;
            }
            boolean dom = f[2][c.get(Calendar.DAY_OF_MONTH)];
            boolean dow = f[4][c.get(Calendar.DAY_OF_WEEK) - 1];
            if (eitherDay ? !(dom || dow) : !(dom && dow)) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.DAY_OF_MONTH, 1);
                continue;
            }
            if (!f[1][c.get(Calendar.HOUR_OF_DAY)]) {
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.HOUR_OF_DAY, 1);
                continue;
            }
            if (!f[0][c.get(Calendar.MINUTE)]) {
                c.add(Calendar.MINUTE, 1);
                continue;
            }
            return c.getTimeInMillis();
        }
        return Long.MAX_VALUE;
    }

    /** A short French description, e.g. "Toutes les 30 min, de 8h à 20h". */
    public static String describe(String expression) {
        if (!isValid(expression)) return "Expression invalide";
        String[] p = expression.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        if (p[0].matches("\\d+") && p[1].matches("\\d+")) {
            sb.append(String.format("À %02d:%02d", Integer.parseInt(p[1]), Integer.parseInt(p[0])));
        } else {
            if (p[0].equals("*")) sb.append("Chaque minute");
            else if (p[0].startsWith("*/")) sb.append("Toutes les ").append(p[0].substring(2)).append(" min");
            else sb.append("À la minute ").append(p[0]);
            if (p[1].startsWith("*/")) sb.append(", toutes les ").append(p[1].substring(2)).append(" h");
            else if (p[1].matches("\\d+-\\d+")) sb.append(", de ").append(p[1].replace("-", "h à ")).append("h");
            else if (!p[1].equals("*")) sb.append(", à ").append(p[1]).append("h");
        }
        if (!p[2].equals("*")) sb.append(", le ").append(p[2]).append(" du mois");
        if (!p[3].equals("*")) sb.append(", mois ").append(p[3]);
        if (!p[4].equals("*")) {
            StringBuilder days = new StringBuilder();
            for (char ch : p[4].toCharArray()) {
                if (Character.isDigit(ch) && !p[4].contains("/")) days.append(DAYS[ch - '0']);
                else days.append(ch == '-' ? " à " : ch == ',' ? ", " : String.valueOf(ch));
            }
            sb.append(" (").append(days).append(")");
        }
        return sb.toString();
    }

    /** One array of matching values per field, or null when the expression is invalid. */
    private static boolean[][] parse(String expression) {
        if (expression == null || expression.trim().isEmpty()) return null;
        String[] parts = expression.trim().split("\\s+");
        if (parts.length != 5) return null;
        boolean[][] fields = new boolean[5][];
        for (int i = 0; i < 5; i++) {
            fields[i] = parseField(parts[i], MIN[i], MAX[i]);
            if (fields[i] == null) return null;
        }
        if (fields[4][7]) fields[4][0] = true;
        return fields;
    }

    private static boolean[] parseField(String field, int min, int max) {
        boolean[] values = new boolean[max + 1];
        for (String item : field.split(",", -1)) {
            String range = item;
            int step = 1;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                range = item.substring(0, slash);
                step = toInt(item.substring(slash + 1));
                if (step < 1 || !(range.equals("*") || range.contains("-"))) return null;
            }
            int from, to;
            if (range.equals("*")) {
                from = min;
                to = max;
            } else {
                int dash = range.indexOf('-');
                from = toInt(dash >= 0 ? range.substring(0, dash) : range);
                to = dash >= 0 ? toInt(range.substring(dash + 1)) : from;
                if (from < min || to > max || from > to) return null;
            }
            for (int v = from; v <= to; v += step) values[v] = true;
        }
        return values;
    }

    /** -1 for anything but a plain number. */
    private static int toInt(String s) {
        if (!s.matches("\\d{1,2}")) return -1;
        return Integer.parseInt(s);
    }
}
