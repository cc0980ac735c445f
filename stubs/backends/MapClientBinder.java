// Stand-in for the data-transport TransportContext builder.
package backends;

import eventtransport.TransportContext;

public final class MapClientBinder {
    public String backendName;
    public byte[] extras;

    /**
     * Unlike the library's builder, this one has no priority setting.
     */
    public TransportContext build() {
        if (backendName == null) throw new IllegalStateException("Missing backendName");
        return new TransportContext(backendName, extras);
    }
}
