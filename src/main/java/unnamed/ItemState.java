package unnamed;

public final class ItemState
{
    public int index;

    public TextPanel handler;

    private boolean active;

    public ItemState(int index, TextPanel item)
    {
        active = false;
        this.index = index;
        handler = item;
    }

    /**
     * Both accessors lock the instance, so a flag set on one thread is seen by others.
     */
    public final synchronized boolean isActive()
    {
        return active;
    }

    public final synchronized void setActive(boolean flag)
    {
        active = flag;
    }
}
