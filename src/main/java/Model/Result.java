/*
 * Holds only an id, carried inside a Responce.
 */
package Model;

public class Result
{
    public int id;
}
