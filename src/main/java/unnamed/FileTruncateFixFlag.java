package unnamed;

public final class FileTruncateFixFlag implements FlagProvider {
    public static final com.google.android.gms.internal.measurement.iLIllI<Boolean> fileTruncateFix = new com.google.android.gms.internal.measurement.lLkikkkkIi(FlagContext.forPackage("com.google.android.gms.measurement")).IILlI(
              "measurement.upload.file_truncate_fix", false);

    
    @Override    public final boolean isEnabled() {
        return fileTruncateFix.lIkkLIkIiI().booleanValue();
    }
}
