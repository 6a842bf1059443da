/*
 * Builds _currList, one "Full name (CODE)" string per Iso4217Currency constant.
 */
package zalneza.cash_organizer;

import zalneza.cash_organizer.currency.Iso4217Currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Currencies {
		
	static List<String> _currList = new ArrayList<String>();
	static Collection<Iso4217Currency> _curr = Arrays.<Iso4217Currency>asList((Iso4217Currency.values()));
	
	/**
	 * Appends on each call, so calling twice repeats every entry.
	 */
	public static void initialize(){
		
		for (Iso4217Currency curRow : _curr) 
			_currList.add(curRow.getFullName() + " (" + curRow.name() + ")");
	
	}
	
	
	
	
	public static void getsymbol(String curr){
	}		 
}
