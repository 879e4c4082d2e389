// Stand-in for the host platform: one combination of flex (dimension) values; once saved it has an
// id, shared by every equal combination.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
    public enum FlexFieldDataType {
        LONG, STRING
    }

    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** The values of the combination as "prop=value;..." in property order, which identifies it. */
    public String getValueKey() {
        StringBuilder key = new StringBuilder();
        flexDatas.stream().sorted((a, b) -> a.getPropId().compareToIgnoreCase(b.getPropId()))
                .forEach(d -> key.append(d.getPropId().toLowerCase()).append('=').append(d.getValue()).append(';'));
        return key.toString();
    }

    public class FlexData {
        private final FlexProperty property;
        private final Object value;
        private FlexFieldDataType dbType;

        public FlexData(FlexProperty property, Object value) {
            this.property = property;
            this.value = value;
        }

        public String getPropId() {
            return property.getId();
        }

        public Object getValue() {
            return value;
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }
}
