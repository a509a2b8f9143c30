/*
 * Holds like and dislike counts for one id.
 */
package Model;

public class Likes {
    public int id;
    public int likes;
    public int dislikes;
}
