/*
 * Reply holding a string result and an error; success stays -1 unless set.
 */
package Model;

public class LikeResponce {
    public String result;
    public int success = -1;
    public ResponceError error;

}
