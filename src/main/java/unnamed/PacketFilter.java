package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * A record store filter whose criteria are static fields. They are shared by all instances, so
 * they must be set before enumerating. matchContacts picks the decoder and the id compared: a
 * contact record's contact id against contactId, or a group record's group id against groupId.
 */
public final class PacketFilter implements RecordFilter {
        public static boolean matchContacts = false;
        public static int contactId = 0;
        public static int groupId = 0;

        public final boolean matches(byte[] bytes) {
                boolean matchResult = false;
                FormState item = null;

                try {
                        if (PacketFilter.matchContacts) {
                                item = ListView.fromBytes(bytes);
                        } else {
                                item = ListView.groupFromBytes(bytes);
                        }
                } catch (Exception ex) {
                        // A record that fails to decode is rejected, not passed on as an error.
                        item = null;
                        ex.printStackTrace();
                }

                if (PacketFilter.matchContacts) {
                        if (item != null && item.contactId == PacketFilter.contactId) {
                                matchResult = true;
                        }
                } else if (item != null && item.groupId == PacketFilter.groupId) {
                        matchResult = true;
                }

                return matchResult;
        }
}
