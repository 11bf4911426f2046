/*
 * Represents a schema duration as a sign plus non-negative year, month, day, hour, minute and
 * fractional-second parts. parseDuration scans the PnYnMnDTnHnMnS form left to right with a moving
 * index, and toString writes the same form back. compareTo orders two durations, falling back to
 * reference date-times when they mix month-based and second-based parts, and equals is defined
 * through compareTo.
 */
package com.obdelio.xml.wxs.datatype;

/**
 * Duration value.<p>
 *
 * @see DurationType
 */
public class DurationValue extends Value {
    public static DurationValue parseDuration(String s)
        throws InvalidDataException {

        int n = s.length();

        // One character cannot hold P plus a component, so this rejects early; empty text also
        // ends here.
        if (n <= 1) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("durationSyntax", s));
        }

        DurationValue dv = new DurationValue();

        int i = 0;
        if (s.charAt(i) == '-') {
            dv.negative = true;
            ++i;
        }

        // At least two characters must follow the P position, the shortest form being like P1D, so
        // PT and -P fail here.
        if (!(i+2 < n && s.charAt(i) == 'P')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("durationSyntax", s));
        }

        ++i;

        // These record that a component was present, including an explicit zero such as P0Y.
        boolean nonzeroDateComp = false;
        boolean nonzeroTimeComp = false;

        int pos;

        // The position of T splits the date part from the time part; an M before it means months
        // and an M after it means minutes.
        int iT = s.indexOf('T');

        // Each component is optional but must come in order. pos > i also requires at least one
        // character before the letter, otherwise the component counts as absent.
        pos = s.indexOf('Y', i);
        if (pos > i) {
            dv.year = DateTimeUtil.parseNonNegativeInt(s, i, pos);
            nonzeroDateComp = true;
            i = pos + 1;
        }

        pos = s.indexOf('M', i);
        // A month M must lie before T, so for PT5M the only M, which follows T, is left for the
        // minute step.
        if (pos > i && (iT < 0 || pos < iT)) {
            dv.month = DateTimeUtil.parseNonNegativeInt(s, i, pos);
            nonzeroDateComp = true;
            i = pos + 1;
        }

        pos = s.indexOf('D', i);
        if (pos > i) {
            dv.day = DateTimeUtil.parseNonNegativeInt(s, i, pos);
            nonzeroDateComp = true;
            i = pos + 1;
        }

        if (iT >= 0) {
            // Time parts are read only when T directly follows the date part; otherwise nothing is
            // consumed and the check below rejects the text.
            if (iT == i) {
                ++i;

                pos = s.indexOf('H', i);
                if (pos > i) {
                    dv.hour = DateTimeUtil.parseNonNegativeInt(s, i, pos);
                    nonzeroTimeComp = true;
                    i = pos + 1;
                }

                pos = s.indexOf('M', i);
                if (pos > i) {
                    dv.minute = DateTimeUtil.parseNonNegativeInt(s, i, pos);
                    nonzeroTimeComp = true;
                    i = pos + 1;
                }

                pos = s.indexOf('S', i);
                if (pos > i) {
                    dv.second = DateTimeUtil.parseNonNegativeDouble(s, i, pos);
                    nonzeroTimeComp = true;
                    i = pos + 1;
                }
            }

            // A T with no time component after it, as in P1DT, is invalid.
            if (!nonzeroTimeComp) {
                throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                    Msg.msg("durationSyntax", s));
            }
        }

        // Trace of P1Y2M3DT4H5M6.5S: each step moves i past its letter, ending at 16, the length,
        // so it is accepted. Leftover text, or no component at all, fails here.
        if (i != n || (!nonzeroDateComp && !nonzeroTimeComp)) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("durationSyntax", s));
        }

        return dv;
    }

    public DurationValue() {
    }

    /**
     * Every setter rejects negative parts, so the sign can only come from setNegative.
     */
    public DurationValue(int year, int month, int day,
        int hour, int minute, double second) {

        setYear(year);
        setMonth(month);
        setDay(day);

        setHour(hour);
        setMinute(minute);
        setSecond(second);
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setYear(int year) {
        if (year < 0) {
            throw new IllegalArgumentException("negative year component");
        }
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    public void setMonth(int month) {
        if (month < 0) {
            throw new IllegalArgumentException("negative month component");
        }
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int day) {
        if (day < 0) {
            throw new IllegalArgumentException("negative day component");
        }
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setHour(int hour) {
        if (hour < 0) {
            throw new IllegalArgumentException("negative hour component");
        }
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int minute) {
        if (minute < 0) {
            throw new IllegalArgumentException("negative minute component");
        }
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public void setSecond(double second) {
        if (second < 0) {
            throw new IllegalArgumentException("negative second component");
        }
        this.second = second;
    }

    public double getSecond() {
        return second;
    }

    public String toString() {
        // Any zero duration prints as PT0S, without a minus sign even when negative is set.
        if (year == 0 && month == 0 && day == 0 &&
            hour == 0 && minute == 0 && second == 0) {
            return "PT0S";
        }

        StringBuffer buf = new StringBuffer();
        if (negative) {
            buf.append('-');
        }
        buf.append('P');

        if (year > 0) {
            buf.append(year);
            buf.append('Y');
        }
        if (month > 0) {
            buf.append(month);
            buf.append('M');
        }
        if (day > 0) {
            buf.append(day);
            buf.append('D');
        }

        // T is written only when some time part is nonzero; for example, year 1 and hour 2 give
        // P1YT2H.
        if (hour > 0 || minute > 0 || second > 0) {
            buf.append('T');

            if (hour > 0) {
                buf.append(hour);
                buf.append('H');
            }
            if (minute > 0) {
                buf.append(minute);
                buf.append('M');
            }
            if (second > 0) {
                buf.append(DateTimeUtil.SECOND_FORMAT.format(second));
                buf.append('S');
            }
        }

        return buf.toString();
    }

    public int hashCode() {
        // Month-only values hash to minus one minus their total months, and day/time-only values
        // to one plus their whole seconds, so P1Y and P12M both give -13 and P1D and PT24H both
        // give 86401. Mixed values give 0, and the sign is ignored.
        if (year > 0 || month > 0) {
            return (day > 0 || hour > 0 || minute > 0 || second > 0) ?
                // arbitrary
                0 :
                ( -1 - (year*12 + month)); // negative
        } else {
            return (1 + (day*24*3600 + hour*3600 + minute*60 + (int) second));
        }
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof DurationValue)) {
            return false;
        }

        DurationValue value = (DurationValue) o;
        // P1D equals PT24H here, while a pair that compareTo cannot order (-2) is unequal.
        return (compareTo(value) == 0);
    }

    public int compareTo(Value value) {
        if (value == null || !(value instanceof DurationValue)) {
            // indeterminate
            return -2;
        }

        DurationValue v = (DurationValue) value;

        // Neither side has years or months, so both reduce exactly to signed seconds; P1D and
        // PT24H are both 86400 and compare equal.
        if ((year <= 0 && month <= 0) && (v.year <= 0 && v.month <= 0)) {
            double d = day*24*3600 + hour*3600 + minute*60 + second;
            if (negative) {
                d = -d;
            }

            double dv = v.day*24*3600 + v.hour*3600 + v.minute*60 + v.second;
            if (v.negative) {
                dv = -dv;
            }
            return (d < dv) ? (-1) : ((d > dv) ? 1 : 0);
        } else if ((day <= 0 && hour <= 0 && minute <= 0 && second <= 0) &&
            (v.day <= 0 && v.hour <= 0 && v.minute <= 0 && v.second <= 0)) {
            // Neither side has day or time parts, so both reduce to signed months; P1Y is 12 and
            // P13M is 13, giving -1.
            long n = year*12 + month;
            if (negative) {
                n = -n;
            }

            long vn = v.year*12 + v.month;
            if (v.negative) {
                vn = -vn;
            }
            return (n < vn) ? (-1) : ((n > vn) ? 1 : 0);
        } else if (negative == v.negative &&
            year == v.year && month == v.month && day == v.day &&
            hour == v.hour && minute == v.minute && second == v.second) {
            return 0;
        } else {
            // -2 means indeterminate
            int result = -2;

            // Mixed case: both durations are added to each reference date-time and the sums are
            // compared. The first answer becomes the result, and any later different answer, or an
            // indeterminate one, makes the whole result -2; for example, -1 at one reference and 0
            // at another gives -2.
            for (int i = 0; i < dateTimes.length; ++i) {
                DateTimeValue dt = dateTimes[i];

                DateTimeValue dtdv = dt.add(this);
                DateTimeValue dtv = dt.add(v);

                int r = dtdv.compareTo(dtv);
                switch (r) {
                case (-1):
                    break;
                case 0:
                    break;
                case 1:
                    break;
                default:
                    return -2;
                }

                if (result == -2) {
                    result = r;
                }

                if (r != result) {
                    return -2;
                }
            }

            return result;
        }
    }

    private boolean negative;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * A double, so that fractional seconds such as 6.5 are kept.
     */
    private double second;

    // Reference dates used to compare durations mixing
    // year/month and day/time components
    private static final DateTimeValue[] dateTimes = {
        new DateTimeValue(1696, 9, 1, 0, 0, 0, 1, 0, 0),
        new DateTimeValue(1697, 2, 1, 0, 0, 0, 1, 0, 0),
        new DateTimeValue(1903, 3, 1, 0, 0, 0, 1, 0, 0),
        new DateTimeValue(1903, 7, 1, 0, 0, 0, 1, 0, 0)
    };
}
