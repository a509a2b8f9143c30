/*
 * Error code, -1 unless set, plus its message.
 */
package Model;

public class ResponceError
{
    public int code = -1;
    public String message;
}
