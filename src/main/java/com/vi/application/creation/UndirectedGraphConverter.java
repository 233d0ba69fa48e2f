/*
 * Builds an undirected graph of host-like nodes from query result rows, with one edge for each row
 * whose two ends resolve to different nodes. Each row is read as eight interleaved fields: even
 * indices 0, 2, 4 and 6 describe the first end and odd indices 1, 3, 5 and 7 the second, as key,
 * type, uid and components. getHostByType turns each group of four into a node through the model
 * builder. The Results-level visit does nothing, and the one graph grows across row visits until
 * getValue returns it.
 */
package com.vi.application.creation;

import com.vi.api.graph._ResultField;
import com.vi.api.graph._ResultRow;
import com.vi.graph.INxNode;
import com.vi.graph.Results;
import com.vi.graph.converters.IResultsConverter;
import com.vi.graph.converters.IRowVisitor;
import com.vi.graph.model.app.ApplicationsModelBuilder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

public class UndirectedGraphConverter implements IResultsConverter<UndirectedGraph>, IRowVisitor {
	
	/**
	 * A SimpleGraph allows no self-loops and at most one edge between two vertices, so a pair seen
	 * again in a later row adds nothing new.
	 */
	private UndirectedGraph<INxNode, DefaultEdge> graph = new SimpleGraph<>(DefaultEdge.class);
	private ApplicationsModelBuilder modelBuilder;
	private final Logger logger = LogManager.getLogger(UndirectedGraphConverter.class);
	
	public UndirectedGraphConverter(ApplicationsModelBuilder modelBuilder){
		
		this.modelBuilder = modelBuilder;
	}
	

	@Override
	public UndirectedGraph getValue()
	{
		return graph;
	}

	@Override
	public void visit(Results results)
	{
		// We are interested in the node pairs not in the Results object.
	}

	@Override
	public void visit(_ResultRow resultRow)
	{
		if (resultRow != null){
			List<_ResultField> fields = resultRow.getFields();
			if (fields != null){
				try{
					// Fields are read by fixed position, so a row with fewer than eight fields
					// throws IndexOutOfBoundsException. The catch below logs it and skips the row.
					INxNode firstHost = getHostByType(fields.get(0).getStringValue(), fields.get(2).getStringValue(), fields.get(4).getStringValue(), fields.get(6).getStringValue());
					INxNode secondHost = getHostByType(fields.get(1).getStringValue(), fields.get(3).getStringValue(), fields.get(5).getStringValue(), fields.get(7).getStringValue());
					
					// The equality test keeps self-loops out, which SimpleGraph would reject. Both
					// vertices are added before the edge because addEdge needs both ends already
					// in the graph.
					if (firstHost != null && secondHost != null && !firstHost.equals(secondHost)){
						graph.addVertex(firstHost);
						graph.addVertex(secondHost);
						graph.addEdge(firstHost, secondHost);
					}
				}catch(Exception e){
					// A failure drops only the current row, and later rows are still visited.
					logger.warn("Exception occurred in fetching the communication pair", e);
				}
			}
		}
	}


	/**
	 * Maps a type string to the matching builder update and tags the node with its components, so
	 * the same key and uid resolve through the builder each time.
	 */
	private INxNode getHostByType(String hostKey, String type, String uid, String components) {
		
		// A null components value becomes an empty string, so the Components property is always
		// given a string.
		components = components == null? "": components;
		
		// A null type throws here and the caller logs it. An unknown type returns null, which
		// drops the row.
		switch (type) {
		case "Host":
			return modelBuilder.updateHost(hostKey, uid)
					.setProperty("Components", components);
		case "VirtualMachine":
			return modelBuilder.updateVirtualMachine(hostKey, uid)
					.setProperty("Components", components);
		case "HyperVVM":
			return modelBuilder.updateHyperVVM(hostKey, uid)
					.setProperty("Components", components);
		case "Partition":
			return modelBuilder.updatePartition(hostKey, uid)
					.setProperty("Components", components);
		default:
			return null;
		}
		
	}

}
