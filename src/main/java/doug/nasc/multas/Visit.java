/*
 * Plain holder for one visit row, every field kept as text.
 */
package doug.nasc.multas;

public class Visit
{
	String clientCode;
	String salesRepCode;
	String year;
	String month;
	String day;
	String status;
	
	public Visit()
	{
		
	}
}
