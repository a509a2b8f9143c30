/*
 * Holds extra details for one id: a long description, like and dislike counts, and comments. The
 * four-argument constructor leaves comments null, so callers must check before iterating.
 */
package Model;

import java.util.List;

public class Info {

    public int id;
    public String long_desc;
    public int dislikes;
    public int likes;
    public List<Comment> comments;

    public Info(int id, String long_desc, int dislikes, int likes, List<Comment> comments) {
        this.id = id;
        this.long_desc = long_desc;
        this.dislikes = dislikes;
        this.likes = likes;
        this.comments = comments;
    }

    public Info(int id, String long_desc, int dislikes, int likes) {
        this.id = id;
        this.long_desc = long_desc;
        this.dislikes = dislikes;
        this.likes = likes;
    }

}
