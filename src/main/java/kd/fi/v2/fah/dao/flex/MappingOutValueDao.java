package kd.fi.v2.fah.dao.flex;

import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Reads the output rows of a value mapping.
 */
public interface MappingOutValueDao {

    /**
     * outFields names the columns to read; the other arguments narrow the rows.
     */
    DataSet queryMappingOutValues(Long mappingType, List<String> outFields, Integer serialNumber, Collection<Long> orgIds);
}
