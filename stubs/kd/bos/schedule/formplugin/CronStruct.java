// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.formplugin;

/** A schedule's cron plan "seconds minutes hours dayOfMonth month dayOfWeek [year]", field by field. */
public class CronStruct {
    private final String[] fields;

    private CronStruct(String[] fields) {
        this.fields = fields;
    }

    public static CronStruct parse(String plan) {
        String[] fields = plan == null ? new String[0] : plan.trim().split("\\s+");
        if (fields.length < 6 || fields.length > 7) {
            throw new IllegalArgumentException("not a cron plan: " + plan);
        }
        return new CronStruct(fields);
    }

    public String getSeconds() {
        return fields[0];
    }

    public void setSeconds(String seconds) {
        fields[0] = seconds;
    }

    public String getMinutes() {
        return fields[1];
    }

    public void setMinutes(String minutes) {
        fields[1] = minutes;
    }

    public String getHours() {
        return fields[2];
    }

    public void setHours(String hours) {
        fields[2] = hours;
    }

    public String getDayOfMonth() {
        return fields[3];
    }

    public void setDayOfMonth(String dayOfMonth) {
        fields[3] = dayOfMonth;
    }

    @Override
    public String toString() {
        return String.join(" ", fields);
    }
}
