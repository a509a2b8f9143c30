/*
 * Plain holder for a currency's id, name and value; the sheet row shows the name.
 */
package Model;

public class Currency {

    public Currency()
    {

    }

    public int id;
    public String name;
    public int value;
}
