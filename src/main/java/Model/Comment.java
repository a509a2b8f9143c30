/*
 * Holds one comment as public fields: its id, like and dislike counts, text, time, email, author
 * and infoid. The full constructor copies each argument, and the empty one leaves the defaults.
 */
package Model;

public class Comment {

    public int id;

    public int likes;
    public int dislikes;
    public String text;
    public String time;
    public String email;
    public String author;
    public int infoid;

    public Comment()
    {

    }

    public Comment(int id, int likes, int dislikes, String text, String time, String email, String author, int infoid) {
        this.id = id;
        this.likes = likes;
        this.dislikes = dislikes;
        this.text = text;
        this.time = time;
        this.email = email;
        this.author = author;
        this.infoid = infoid;
    }
}
