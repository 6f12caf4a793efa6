package unnamed;

public final class RecordListBuilder extends BaseBuilder<RecordList, RecordListBuilder> implements MessageOrBuilder {
    public RecordListBuilder(final BuilderMarker marker) {
        super(RecordList.getDefaultInstance());
    }

    public final Entry getEntry(final int n) {
        return ((RecordList)super.message).getEntry(n);
    }

    public final Record getRecord(final int n) {
        return ((RecordList)super.message).getRecord(n);
    }

    public final int getEntryCount() {
        return ((RecordList)super.message).getEntryCount();
    }

    public final int getRecordCount() {
        return ((RecordList)super.message).getRecordCount();
    }

    public final RecordListBuilder setEntry(final int n, final EntryBuilder entryBuilder) {
        if (super.isBuilt) {
            this.copyOnWrite();
            super.isBuilt = false;
        }
        final RecordList list = (RecordList)super.message;
        final Entry entry = (Entry)entryBuilder.build();
        RecordList.setEntry(list, n, entry);
        return this;
    }

    public RecordListBuilder() {
        super(RecordList.getDefaultInstance());
    }

    public final RecordListBuilder setRecord(final int n, final RecordBuilder recordBuilder) {
        if (super.isBuilt) {
            this.copyOnWrite();
            super.isBuilt = false;
        }
        final RecordList list = (RecordList)super.message;
        final Record record = (Record)recordBuilder.build();
        RecordList.setRecord(list, n, record);
        return this;
    }
}
