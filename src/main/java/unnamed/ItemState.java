/*
 * Holds a type code and a TextPanel with an unread flag; only the flag is read and written under
 * the object's lock.
 */
package unnamed;

public final class ItemState
{
    public int type;

    public TextPanel panel;

    private boolean unread;

    public ItemState(int type, TextPanel item)
    {
        unread = false;
        this.type = type;
        panel = item;
    }

    public final synchronized boolean isUnread()
    {
        return unread;
    }

    public final synchronized void setUnread(boolean flag)
    {
        unread = flag;
    }
}
