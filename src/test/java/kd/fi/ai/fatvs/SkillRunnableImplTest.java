package kd.fi.ai.fatvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;

/** The business-voucher figures of the dashboard skill over the vouchers of example/data/skill.json. */
class SkillRunnableImplTest {

    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/skill.json");
    }

    @Test
    @SuppressWarnings("unchecked")
    void pullDataCountsBillsOfTheRangeAndTheMonth() {
        SkillRunContext context = new SkillRunContext();
        context.setSkillNum("bizvoucher");
        // The range runs from February 10 through the last second of February 15. The month
        // figures below still cover all of February.
        context.setStartTime(Timestamp.valueOf("2019-02-10 00:00:00"));
        context.setEndTime(Timestamp.valueOf("2019-02-15 23:59:59"));
        ISkillRunnable skill = new SkillRunnableImpl();

        SkillRunResult result = skill.pullData(context);

        // In the range: bill 8101 (two vouchers) counts once; 8103's voucher has no entries.
        assertEquals(1, result.getTotalCount());
        assertEquals("bizvoucher", result.getSkillNum());
        // The result is dated at the start of the range.
        assertEquals(context.getStartTime(), result.getDate());
        // In February: bills 8101 and 8102 (up to the month's last second) with 2 + 1 + 1 entries;
        // the vouchers of January 31 and March 1 stay out.
        List<Map<String, String>> data = result.getData();
        // Values are strings. Bills count once each (2), while entries add up per voucher (2 + 1 +
        // 1 = 4).
        assertEquals("bycldjsjl", data.get(0).get(SkillRunnableImpl.KEY_NUMBER));
        assertEquals("2", data.get(0).get(SkillRunnableImpl.KEY_VALUE));
        assertEquals("byscywpzfls", data.get(1).get(SkillRunnableImpl.KEY_NUMBER));
        assertEquals("4", data.get(1).get(SkillRunnableImpl.KEY_VALUE));
    }
}
