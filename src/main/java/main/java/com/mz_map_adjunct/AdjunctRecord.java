package main.java.com.mz_map_adjunct;

/**
 * What a change of the attachment rows is keyed by: the type and file name of the row to delete,
 * or the record's primary key and its table's name (the name) that new attachments are joined to.
 */
public class AdjunctRecord {

    private final int type;
    private final String name;
    private final String primaryKey;

    private AdjunctRecord(int type, String name, String primaryKey) {
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public static class AdjunctRecordBuilder {
        private int type = -1;
        private String name;
        private String primaryKey;

        public AdjunctRecordBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public AdjunctRecordBuilder setMediaType(int type) {
            return setType(type);
        }

        public AdjunctRecordBuilder setFileType(int type) {
            return setType(type);
        }

        public AdjunctRecordBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public AdjunctRecordBuilder setFileName(String name) {
            return setName(name);
        }

        public AdjunctRecordBuilder setPrimaryKey(String primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        public AdjunctRecord build() {
            return new AdjunctRecord(type, name, primaryKey);
        }
    }
}
