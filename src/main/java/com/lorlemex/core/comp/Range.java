package com.lorlemex.core.comp;

/**
 * Represents a range from a start quarter to an end quarter.
 * 
 *
 */
class Range {

	int startQuarter;
	int endQuarter;
	
	Range(int start, int end){
		this.startQuarter = start;
		this.endQuarter = end;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Range) {
			Range that= (Range)o;
			return that.startQuarter == this.startQuarter
					&& that.endQuarter == this.endQuarter;
		}
		
		return false;
	}
}
