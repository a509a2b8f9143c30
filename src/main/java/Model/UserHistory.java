package Model;

/**
 * One entry of the user's history from the server: a like or dislike ("like" / "dislike") of a
 * terminal (atm_id) or of a comment (comment_id). Only one of the two ids is set.
 */
public class UserHistory {

    public String action;
    public String atm_id;
    public String comment_id;

    public String getAction() {
        return action;
    }

    public String getAtm_id() {
        return atm_id;
    }

    public String getComment_id() {
        return comment_id;
    }
}
