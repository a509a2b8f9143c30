/*
 * Reply holding a Result and an error; success stays -1 unless set.
 */
package Model;

public class Responce {

    public Result result;
    public int success = -1;
    public ResponceError error;

}
