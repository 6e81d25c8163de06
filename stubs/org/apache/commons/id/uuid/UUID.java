// Stand-in for org.apache.commons.id.uuid.UUID (Apache Commons Id, never released to a registry).
// Only what CloudService calls: parse a canonical UUID, and build a name-based UUID (RFC 4122
// version 5 for "SHA1") with com.fasterxml.uuid:java-uuid-generator.
package org.apache.commons.id.uuid;

import com.fasterxml.uuid.Generators;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UUID
{

    private final java.util.UUID value;

    public UUID(String canonical)
    {
        this.value = java.util.UUID.fromString(canonical);
    }

    private UUID(java.util.UUID value)
    {
        this.value = value;
    }

    /**
     * The name-based UUID of name (UTF-8) in namespace; encoding names the digest, "SHA1" giving
     * a version-5 UUID and "MD5" a version-3 one.
     */
    public static UUID nameUUIDFromString(String name, UUID namespace, String encoding)
    {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1".equals(encoding) ? "SHA-1" : encoding);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException("Unknown UUID encoding: " + encoding, ex);
        }
        return new UUID(Generators.nameBasedGenerator(namespace.value, digest).generate(name));
    }

    @Override
    public String toString()
    {
        return value.toString();
    }

}
