package com.peldavik.jni;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

public final class JniProto {

    public static FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    static final Descriptor
            openResponseDescriptor;
    static final
    FieldAccessorTable openResponseFieldAccessorTable;
    static final Descriptor
            xattrKeyValueDescriptor;
    static final
    FieldAccessorTable xattrKeyValueFieldAccessorTable;
    static final Descriptor
            setXattrRequestDescriptor;
    static final
    FieldAccessorTable setXattrRequestFieldAccessorTable;
    private static final Descriptor
            ecRebuildStateDescriptor;
    private static final
    FieldAccessorTable ecRebuildStateFieldAccessorTable;
    private static final Descriptor
            jniEcErrorDescriptor;
    private static final
    FieldAccessorTable jniEcErrorFieldAccessorTable;
    private static final Descriptor
            validateFileSizeResponseDescriptor;
    private static final
    FieldAccessorTable validateFileSizeResponseFieldAccessorTable;
    private static final Descriptor
            cpuInfoDescriptor;
    private static final
    FieldAccessorTable cpuInfoFieldAccessorTable;

    private static FileDescriptor fileDescriptor =
            FileDescriptor.internalBuildGeneratedFileFrom(new String[]{
                            "\n" + "\r"
                                    + "JNI/JNI.proto\u0012\u000cpeldavik.jni\"Q\n" + "\f" + "OpenResponse\u0012"
                                    + "\u0013"
                                    + "\n" + "\u000bfile_handle\u0018\u0001 \u0001(\u0003\u0012" + "\u0019" + "\n"
                                    + "\u0011file_was_repaired\u0018\u0002 \u0001(\b\u0012\u0011\n"
                                    + "\tfile_size\u0018\u0003 \u0001(\u0003\";\n\r" + "XattrKeyValue\u0012"
                                    + "\f"
                                    + "\n" + "\u0004name\u0018\u0001 \u0001(\t\u0012\r\n" + "\u0005value\u0018\u0002"
                                    + " \u0001(\f\u0012\r\n"
                                    + "\u0005flags\u0018\u0003 \u0001(\u0005\"A\n" + "\u000fSetXattrRequest\u0012.\n"
                                    + "\tkey_value\u0018\u0001"
                                    + " \u0003(\u000b2" + "\u001b" + "." + "peldavik.jni.XattrKeyValue\"" + "n" + "\n"
                                    + "\u000eEcRebuildState\u0012\u0017\n" + "\u000fhealthy_stripes\u0018\u0001"
                                    + " \u0003(\u0005\u0012\"\n"
                                    + "\u001arequired_number_of_stripes\u0018\u0002 \u0001(\u0005\u0012\u001f\n"
                                    + "\u0017" + "has_unavailable_stripes" + "\u0018\u0003 \u0001(" + "\b\""
                                    + "\u00e0" + "\u0004\n" + "\n"
                                    + "JniEcError\u0012;\n"
                                    + "\r" + "ec_error_code\u0018\u0001 \u0001(\u000e2"
                                    + "$" + "." + "peldavik.jni.JniEcError.EcErrorCode\u0012\u000f\n"
                                    + "\u0007" + "message\u0018\u0002 \u0001(\t\"\u0083\u0004\n" + "\u000b" + "EcErrorCode" + "\u0012\u000f\n"
                                    + "\u000b" + "NO_EC_ERROR" + "\u0010\u0000\u0012 \n"
                                    + "\u001c" + "TOO_MANY_STRIPES_NOT_HEALTHY" + "\u0010\u0001\u0012 \n"
                                    + "\u001c" + "TOO_MANY_STRIPES_UNAVAILABLE" + "\u0010\u0002\u0012\u0019\n"
                                    + "\u0015" + "TOO_MANY_STRIPES_LOST" + "\u0010\u0003\u0012\u0019\n"
                                    + "\u0015" + "POTENTIAL_CONCURRENCY" + "\u0010\u0004\u0012" + "\u0015" + "\n" + "\u0011"
                                    + "INCOMPLETE_REPAIR" + "\u0010\u0005\u0012)\n"
                                    + "%" + "CATCHUP_SPECIFIC_STRIPE_NOT_AVAILABLE" + "\u0010\n" + "\u0012!\n"
                                    + "\u001d" + "CATCHUP_DID_NOT_YIELD_HEALTHY" + "\u0010\u000b\u0012#\n"
                                    + "\u001f" + "REBUILD_FAILED_COULD_NOT_COMMIT" + "\u0010\u0014\u0012)\n"
                                    + "%" + "REBUILD_SPECIFIC_STRIPE_NOT_AVAILABLE" + "\u0010\u0015\u0012&\n"
                                    + "\"" + "CONSISTENCY_CHECK_SEGMENT_REPAIRED" + "\u0010\u0016\u0012" + "*" + "\n"
                                    + "&" + "CONSISTENCY_CHECK_SEGMENT_INCONSISTENT" + "\u0010\u0017\u0012" + "\'" + "\n"
                                    + "#" + "CONSISTENCY_CHECK_SEGMENT_UNDECIDED" + "\u0010\u0018\u0012" + "%" + "\n"
                                    + "!" + "CONSISTENCY_CHECK_SEGMENT_SKIPPED" + "\u0010\u0019\u0012\u0010\n" + "\f" + "LEASE_LOCKED" + "\u0010\u001a\"-\n" + "\u0018" + "ValidateFileSizeResponse\u0012\u0011\n" + "\t"
                                    + "file_size\u0018\u0001 \u0001(\u0003\"\u00ab" + "\u0001" + "\n" + "\u0007"
                                    + "CpuInfo\u0012\u000e\n" + "\u0006" + "vendor\u0018\u0001 \u0001(\t\u0012" + "\r"
                                    + "\n" + "\u0005" + "model\u0018\u0002 \u0001(\t" + "\u0012\u0019\n"
                                    + "\u0011" + "number_of_sockets" + "\u0018\u0003 \u0001(\u0005\u0012\"\n"
                                    + "\u001a" + "number_of_cores_per_socket" + "\u0018\u0004 \u0001(" + "\u0005\u0012" + "\"" + "\n"
                                    + "\u001a" + "number_of_threads_per_core" + "\u0018\u0005 \u0001(" + "\u0005\u0012" + "\u001e" + "\n"
                                    + "\u0016" + "core_id_to_l3_cache_id" + "\u0018\u0006 \u0003(" + "\u0005"
                                    + "B" + "\u0014"
                                    + "\n" + "\u0012" + "com.peldavik.proto"},
                    new FileDescriptor[0]);

    static {
        openResponseDescriptor = getDescriptor().getMessageTypes().get(0);
        openResponseFieldAccessorTable = new
                FieldAccessorTable(openResponseDescriptor, new String[]{"FileHandle", "FileWasRepaired", "FileSize"});
        xattrKeyValueDescriptor = getDescriptor().getMessageTypes().get(1);
        xattrKeyValueFieldAccessorTable = new FieldAccessorTable(xattrKeyValueDescriptor, new String[]{"Name",
                "Value", "Flags"});
        setXattrRequestDescriptor = getDescriptor().getMessageTypes().get(2);
        setXattrRequestFieldAccessorTable = new FieldAccessorTable(setXattrRequestDescriptor, new String[]{"KeyValue"});
        ecRebuildStateDescriptor = getDescriptor().getMessageTypes().get(3);
        ecRebuildStateFieldAccessorTable = new FieldAccessorTable(ecRebuildStateDescriptor,
                new String[]{"HealthyStripes", "RequiredNumberOfStripes", "HasUnavailableStripes"});
        jniEcErrorDescriptor = getDescriptor().getMessageTypes().get(4);
        jniEcErrorFieldAccessorTable = new FieldAccessorTable(jniEcErrorDescriptor, new String[]{"EcErrorCode",
                "Message"});
        validateFileSizeResponseDescriptor = getDescriptor().getMessageTypes().get(5);
        validateFileSizeResponseFieldAccessorTable = new
                FieldAccessorTable(validateFileSizeResponseDescriptor, new String[]{"FileSize"});
        cpuInfoDescriptor = getDescriptor().getMessageTypes().get(6);
        cpuInfoFieldAccessorTable = new FieldAccessorTable(cpuInfoDescriptor,
                new String[]{"Vendor", "Model",
                        "NumberOfSockets", "NumberOfCoresPerSocket", "NumberOfThreadsPerCore", "CoreIdToL3CacheId"});
    }
}
