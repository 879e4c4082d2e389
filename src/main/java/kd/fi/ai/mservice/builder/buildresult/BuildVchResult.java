package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one voucher-generation run: the results of the templates it went through.
 */
public class BuildVchResult {

    private final List<SingleTplResult> tplResults = new ArrayList<>();

    /**
     * Results of the templates of the run, in the order they were handled.
     */
    public List<SingleTplResult> getTplResults() {
        // Returns the live list; there is no setter, so results are added to it directly.
        return tplResults;
    }
}
