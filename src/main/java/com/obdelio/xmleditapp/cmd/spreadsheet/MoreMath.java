package com.obdelio.xmleditapp.cmd.spreadsheet;

/**
 * The math functions of the formulas that java.lang.Math lacks. Like Math, they return NaN outside
 * their domain: acosh below 1, atanh outside -1..1, log of a negative number or in base 1.
 */
final class MoreMath
{
    private MoreMath()
    {
    }

    public static double acosh(double x)
    {
        return Math.log(x + Math.sqrt(x*x - 1.0));
    }

    public static double asinh(double x)
    {
        // Computed for |x| so that large negative values do not cancel out.
        double y = Math.log(Math.abs(x) + Math.sqrt(x*x + 1.0));
        return (x < 0) ? -y : y;
    }

    public static double atanh(double x)
    {
        return 0.5 * Math.log((1.0 + x) / (1.0 - x));
    }

    /**
     * Logarithm of x in the specified base.
     */
    public static double log(double x, double base)
    {
        return Math.log(x) / Math.log(base);
    }
}
