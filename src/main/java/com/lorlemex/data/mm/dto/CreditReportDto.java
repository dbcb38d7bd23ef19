/*
 * Holds one credit report: vendor, refresh times, score, band and an array of section objects
 * indexed by section id. Sections are placed with setSection, read with getSection, merged from
 * another report by copySectionsFrom and written to the database by saveSections through one
 * compiled replace statement. The scalar setters store only changed values and report whether they
 * did. Equality depends on id alone, and ordering groups by vendor, then puts later refresh dates
 * first.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.db.CreditSectionSchema;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.mm.AbstractDto;

public class CreditReportDto extends AbstractDto implements Comparable<CreditReportDto> {
	
	private long id;
	private int vendor;
	private long refreshDate;
	private long nextRefreshDate;
	private int score;
	private int bandId;
	/**
	 * One slot per section id, sized by CreditSectionDto.getNumSections(); slots never given a
	 * section stay null.
	 */
	private CreditSectionDto[] sections;
	
	public CreditReportDto() {
		sections = new CreditSectionDto[CreditSectionDto.getNumSections()];
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public int getVendor() {
		return vendor;
	}

	public boolean setVendor(int vendor) {
		if (this.vendor == vendor) {
			return false;
		}
		else {
			this.vendor = vendor;
			return true;
		}
	}

	public long getRefreshDate() {
		return refreshDate;
	}

	public boolean setRefreshDate(long refreshDate) {
		if (this.refreshDate == refreshDate) {
			return false;
		}
		else {
			this.refreshDate = refreshDate;
			return true;
		}
	}

	public long getNextRefreshDate() {
		return nextRefreshDate;
	}

	public boolean setNextRefreshDate(long nextRefreshDate) {
		if (this.nextRefreshDate == nextRefreshDate) {
			return false;
		}
		else {
			this.nextRefreshDate = nextRefreshDate;
			return true;
		}
	}

	public int getScore() {
		return score;
	}

	public boolean setScore(int score) {
		if (this.score == score) {
			return false;
		}
		else {
			this.score = score;
			return true;
		}
	}

	public int getBandId() {
		return bandId;
	}

	public boolean setBandId(int bandId) {
		if (equals(Integer.valueOf(this.bandId), Integer.valueOf(bandId))) {
			return false;
		}
		else {
			this.bandId = bandId;
			return true;
		}
	}

	// The band id is the last path segment of the reference
	public boolean setBandId(String strRef) {
		// E.g. "bands/7" splits into "bands" and "7" and yields 7; a non-numeric last segment
		// makes parseInt throw NumberFormatException.
		String[] components = strRef.split("/");
		int bandId = Integer.parseInt(components[components.length-1]);
		return setBandId(bandId);
	}

	/**
	 * sectionId must lie in 0 to getNumSections() - 1 or the array access throws
	 * ArrayIndexOutOfBoundsException; an unfilled slot returns null.
	 */
	public CreditSectionDto getSection(int sectionId) {
		return sections[sectionId];
	}
	
	/**
	 * The section's own id picks the slot, so a later section with the same id replaces the
	 * earlier one.
	 */
	public void setSection(CreditSectionDto section) {
		int index = section.getSectionId();
		sections[index] = section;
	}
	
	/**
	 * One statement is compiled, reused for each non-null section and closed after the loop; null
	 * slots are skipped.
	 */
	public void saveSections() {
		MintDB db = MintDB.getDatabase();
		MintDB.Statement stmt = db.compileReplaceStatement(CreditSectionSchema.getInstance());
		for (CreditSectionDto section : sections) {
			if (section != null) {
				section.bindAndExecute(stmt);
			}
		}
		stmt.close();
	}

	/**
	 * Only sections already held here are updated; a section present only in other is not added.
	 * Returns true if any section's copyFrom reported a change.
	 */
	public boolean copySectionsFrom(CreditReportDto other) {
		boolean dirty = false;
		int sectionId;
		CreditSectionDto otherSection;

		for (CreditSectionDto section : sections) {
			if (section != null) {
				sectionId = section.getSectionId();
				otherSection = other.getSection(sectionId);
				if (section.copyFrom(otherSection)) {
					dirty = true;
				}
			}
		}

		return dirty;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj instanceof CreditReportDto) {
			CreditReportDto other = (CreditReportDto) obj;
			isEqual = (this.id == other.id);
		}
		return isEqual;
	}

	/**
	 * Different vendors order by ascending vendor number; within one vendor the later refresh date
	 * sorts first, e.g. a refreshDate of 200 before one of 100.
	 */
	@Override
	public int compareTo(CreditReportDto another) {
		if (this.vendor != another.vendor) {
			return this.vendor - another.vendor;
		}
		else {
			// The refresh dates are compared directly, so widely separated dates keep their
			// order.
			return another.refreshDate > this.refreshDate ? 1 : (another.refreshDate < this.refreshDate ? -1 : 0);
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("CreditReportDto[");
		buf.append("id:").append(id).append(" ");
		buf.append("vendor:").append(vendor).append(" ");
		buf.append("refreshDate:").append(refreshDate).append(" ");
		buf.append("nextRefreshDate:").append(nextRefreshDate).append(" ");
		buf.append("score:").append(score).append(" ");
		buf.append("bandId:").append(bandId);
		buf.append("]");
		return buf.toString();
	}

}
