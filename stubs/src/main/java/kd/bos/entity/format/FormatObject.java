// Stand-in for the platform's FormatObject: a user's display formats.
package kd.bos.entity.format;

public class FormatObject {
    private String dateFormat = "yyyy-MM-dd";

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
}
