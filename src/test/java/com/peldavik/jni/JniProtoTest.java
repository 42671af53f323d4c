/*
 * Checks that the generated JNI descriptor loads with its package, Java package option and seven
 * message types, and that a message-typed field and a nested enum field resolve to the right
 * descriptors.
 */
package com.peldavik.jni;

import com.google.protobuf.Descriptors.FileDescriptor;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JniProtoTest {

    @Test
    public void descriptorLoadsWithResolvedTypes() {
        final FileDescriptor file = JniProto.getDescriptor();
        assertEquals("peldavik.jni", file.getPackage());
        assertEquals("com.peldavik.proto", file.getOptions().getJavaPackage());
        assertEquals(7, file.getMessageTypes().size());
        assertEquals(JniProto.xattrKeyValueDescriptor,
                JniProto.setXattrRequestDescriptor.findFieldByName("key_value").getMessageType());
        assertEquals("peldavik.jni.JniEcError.EcErrorCode", file.findMessageTypeByName("JniEcError")
                .findFieldByName("ec_error_code").getEnumType().getFullName());
        // Protobuf lists fields in declaration order, so index 0 must be file_handle.
        assertEquals("file_handle", JniProto.openResponseDescriptor.getFields().get(0).getName());
    }
}
