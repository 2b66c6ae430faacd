package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * A record store filter whose criteria are static fields. They are shared by all instances, so
 * they must be set before enumerating. useFirstFormat picks the decoder and the field compared:
 * count against firstValue, or index against secondValue.
 */
public final class PacketFilter implements RecordFilter {
        public static boolean useFirstFormat = false;
        public static int firstValue = 0;
        public static int secondValue = 0;

        public final boolean matches(byte[] bytes) {
                boolean matchResult = false;
                FormState formData = null;

                try {
                        if (PacketFilter.useFirstFormat) {
                                formData = ListView.fromBytes(bytes);
                        } else {
                                formData = ListView.parseKey(bytes);
                        }
                } catch (Exception ex) {
                        // A record that fails to decode is rejected, not passed on as an error.
                        formData = null;
                        ex.printStackTrace();
                }

                if (PacketFilter.useFirstFormat) {
                        if (formData != null && formData.count == PacketFilter.firstValue) {
                                matchResult = true;
                        }
                } else if (formData != null && formData.index == PacketFilter.secondValue) {
                        matchResult = true;
                }

                return matchResult;
        }
}
