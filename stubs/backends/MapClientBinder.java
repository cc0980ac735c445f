// Stand-in for the data-transport TransportContext builder.
package backends;

import eventtransport.SegmentClickListener;

public final class MapClientBinder {
    public String backendName;
    public byte[] extras;

    public SegmentClickListener build() {
        if (backendName == null) throw new IllegalStateException("Missing backendName");
        return new SegmentClickListener(backendName, extras);
    }
}
