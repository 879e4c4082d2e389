// Stand-in for the host platform: a skill of the finance dashboard that reports its figures.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
