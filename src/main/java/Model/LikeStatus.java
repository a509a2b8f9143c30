/*
 * Pairs an id with a status; the empty constructor sets status to 0.
 */
package Model;

public class LikeStatus
{
    public LikeStatus()
    {
        this.status = 0;
    }

    public LikeStatus(int id, int status) {
        this.id = id;
        this.status = status;
    }

    public int id;
    public int status;

}
