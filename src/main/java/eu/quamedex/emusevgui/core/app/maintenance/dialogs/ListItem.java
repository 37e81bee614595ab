package eu.quamedex.emusevgui.core.app.maintenance.dialogs;

/**
 * One status row: its name, the bit index it reads, and the label and colour computed from that
 * bit.
 */
public class ListItem
{
	public String name; 
	public String label;
	public int labelColor;
	public int bit;
	
	public ListItem(String name, int bit)
	{
		this.name 	= name;
		this.bit 	= bit;
	}
}
