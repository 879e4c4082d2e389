// Stand-in for the host platform: the figures a skill reports for one run.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;

public class SkillRunResult {
    private String skillNum;
    private Date date;
    private List data;
    private Integer totalCount;
    private int failCount;

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
