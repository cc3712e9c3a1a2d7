package com.nortebex.jdbc.kv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One projection of a table: its columns (table and projection names, segmentation and sort positions) and the
 * inclusive hash ranges [begin, end] its nodes hold (a range with begin > end wraps around).
 */
class ProjectionMetadata {
	final String schema;
	final String name;
	final boolean isSegmented;
	String[] buddies;
	int offset = -1;
	private final List<ProjectionColumnMetadata> columns = new ArrayList<>();
	private final Map<String, String> projColNames = new HashMap<>();
	private final List<ProjectionColumnMetadata> segColumns = new ArrayList<>();
	private final List<ProjectionColumnMetadata> sortColumns = new ArrayList<>();
	private final List<String> segNodes = new ArrayList<>();
	private final List<long[]> segRanges = new ArrayList<>();

	ProjectionMetadata(String schema, String table, String name, boolean segmented) {
		this.schema = schema;
		this.name = name;
		this.isSegmented = segmented;
	}

	// segPos and sortPos are 1-based, Integer.MAX_VALUE when the column is not one
	void addColumn(String nameInTable, String nameInProj, int segPos, int sortPos) {
		columns.add(new ProjectionColumnMetadata(nameInTable, nameInProj, segPos, sortPos));
		projColNames.put(nameInTable, nameInProj);
	}

	void addSegment(String node, long begin, long end) {
		segNodes.add(node);
		segRanges.add(new long[] { begin, end });
	}

	// orders the segmentation and sort columns once all columns are added
	void markComplete() {
		segColumns.clear();
		sortColumns.clear();
		for (ProjectionColumnMetadata c : columns) {
			if (c.segPos != Integer.MAX_VALUE)
				segColumns.add(c);
			if (c.sortPos != Integer.MAX_VALUE)
				sortColumns.add(c);
		}
		segColumns.sort(Comparator.comparingInt(c -> c.segPos));
		sortColumns.sort(Comparator.comparingInt(c -> c.sortPos));
	}

	// the projection holds every predicate and output column, and a segmented one gets a value for each
	// segmentation column
	boolean canServiceQuery(Set<String> useColumns, List<OutputColumn> outputCols) {
		for (String c : useColumns) {
			if (!projColNames.containsKey(c))
				return false;
		}
		for (OutputColumn oc : outputCols) {
			if (!oc.isExpr && !projColNames.containsKey(oc.colOrExpr))
				return false;
		}
		if (isSegmented) {
			if (segColumns.isEmpty())
				return false;
			for (ProjectionColumnMetadata c : segColumns) {
				if (!useColumns.contains(c.nameInTable))
					return false;
			}
		}
		return true;
	}

	// the number of leading sort columns the predicates name
	int calculateRank(Set<String> useColumns) {
		int rank = 0;
		for (ProjectionColumnMetadata c : sortColumns) {
			if (!useColumns.contains(c.nameInTable))
				break;
			rank++;
		}
		return rank;
	}

	String getNodeFor(long hash) {
		for (int i = 0; i < segNodes.size(); i++) {
			long begin = segRanges.get(i)[0];
			long end = segRanges.get(i)[1];
			if (begin <= end ? hash >= begin && hash <= end : hash >= begin || hash <= end)
				return segNodes.get(i);
		}
		return null;
	}

	List<String> getAllNodes() {
		return new ArrayList<>(new LinkedHashSet<>(segNodes));
	}

	List<ProjectionColumnMetadata> getColumns() {
		return columns;
	}

	List<ProjectionColumnMetadata> getSegmentationColumns() {
		return segColumns;
	}

	String getProjColName(String nameInTable) {
		return projColNames.get(nameInTable);
	}

	static class ProjectionColumnMetadata {
		final String nameInTable;
		final String nameInProj;
		final int segPos;
		final int sortPos;

		ProjectionColumnMetadata(String nameInTable, String nameInProj, int segPos, int sortPos) {
			this.nameInTable = nameInTable;
			this.nameInProj = nameInProj;
			this.segPos = segPos;
			this.sortPos = sortPos;
		}
	}

	// a projection that can serve a lookup; higher ranks sort first
	static class ProjectionRanking implements Comparable<ProjectionRanking> {
		final int rank;
		final ProjectionMetadata proj;

		ProjectionRanking(int rank, ProjectionMetadata proj) {
			this.rank = rank;
			this.proj = proj;
		}

		@Override
		public int compareTo(ProjectionRanking o) {
			return Integer.compare(o.rank, rank);
		}
	}
}
