/*
 * Evaluates simple slash-separated paths such as "config/server/@port" against a DOM tree.
 * Segments are ignored until one names the root node or is "."; each later segment selects child
 * nodes by name, optionally filtered by a bracketed expression checked by Express.isExpNode.
 * "text()" or "@name" ends the path with a string. getExpObj follows only the first matching child
 * at each step and backs get and getNode, while the recursive getExpObjs follows every match and
 * backs getValues and getNodes. Both walks share the single-step helpers.
 */
package com.xml.parse;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPath{
	/*
	得到根节点的某个子节点的属性值或者文本
	*/	
	public static String get(String express, Node rootNode){
		// The path must end in text() or @name, since ending at an element makes this cast throw
		// ClassCastException. Returns null when the root is null, when no segment names the root,
		// or when the attribute is absent.
		return (String) getExpObj(express, rootNode);
	}
  
	public static String get(String express, Node rootNode, String defVal){
		// defVal replaces any result that Tools.isStrEmpty flags as empty.
		String ret = (String) getExpObj(express, rootNode); 
		if(Tools.isStrEmpty(ret)) 
			return defVal;
		
		return ret;
	}
	
    public static List<String> getValues(String express, Node rootNode){
    	// Null only for a null root or expression; a path that matches nothing gives an empty
    	// list. Element results become strings through Node.toString.
    	List<Object> objs = getExpObjs(express, rootNode);
    	if(objs == null) 
    		return null;
    	
      List<String> ret = new ArrayList<String>();
      for(Object obj:objs){
	    	ret.add(obj.toString());
      }
      return ret;
    }
  
	public static Node getNode(String express, Node rootNode){
		return (Node) getExpObj(express, rootNode);
	}
  
    public static List<Node> getNodes(String express, Node rootNode){
      	 List<Object> objs = getExpObjs(express, rootNode);
      	 if(objs == null) 
      		 return null;
      	 
      	 List<Node> ret = new ArrayList<Node>();
         for(Object obj:objs){
    	     // Each entry is cast to Node, so a path ending in text() or @name, whose results are
    	     // Strings, makes this throw ClassCastException.
    	     ret.add((Node)obj);
         }
         return ret;
    }	
	
	private static Object getExpObj(String express, Node rootNode){
		if(rootNode == null)
			return null;
		
		Node cur=null;
	    Object result = null;
		// Example "config/server/@port" with a root named config: "config" sets cur to the root,
		// "server" moves to its first child named server, and "@port" returns that child's port
		// attribute.
		String [] nodes = express.split("\\/");
		for(int index=0; index<nodes.length; index++){
			String name = nodes[index];
            
			// Until the root is matched, segments are only compared with "." and the root's name;
			// any other segment, such as the leading empty one from "/config", is skipped.
			if(result == null){
				if(name.equals(".") || name.equals(rootNode.getNodeName())){
					cur = rootNode;
				    result = cur;
				}
				continue;
			}
				
			// Empty segments come from "//" inside the path and are ignored, so "a//b" walks like
			// "a/b".
			if (name.equals("")) 
				continue;

			String nodeExp = getNodeExp(name);
			if (Tools.isStrEmpty(nodeExp)) {
				if (name.equals("text()"))
					return getText(cur);
				
				if (name.startsWith("@")) {
					String attrName = name.substring(1);
					return getAttr(cur, attrName);
				}
				
				cur = getSubNode(cur, name, null);
				result = cur;
			} else {
				// A segment like item[...] splits into the name before '[' and the bracketed
				// filter, and the first child that passes both is taken.
				name = getNodeKey(name);
				cur = getSubNode(cur, name, nodeExp);
				result = cur;
			}
		}
		return result;
	}

	//对性能比较挑剔的程序 不建议采用
	private static void getExpObjs(Node parNode, List<Object> objList, String[] nodes, int index){
		// Walks depth-first: each segment maps the current node to its matching children, and
		// recursion goes on until the last segment, where the matches are added.
		if(index >= nodes.length)
			return;

		String name = nodes[index];
		// An empty segment, from "//", passes the same node on to the next segment, or adds that
		// node when it is the last segment.
		if("".equals(name)){	
			if(index == nodes.length -1) 
				objList.add(parNode);
			else
				getExpObjs(parNode, objList, nodes, index+1);
			
			return;
		}

		String nodeExp = getNodeExp(name);
		if(Tools.isStrEmpty(nodeExp)){
			if(name.equals("text()")){
				objList.add(getText(parNode));
				return;
			}
  
			if(name.startsWith("@")){
				String attrName = name.substring(1);
				objList.add(getAttr(parNode, attrName));
				return;
			}
		}else
			name = getNodeKey(name);
		 
    	List<Node> subNodes = getSubNodes(parNode, name, nodeExp);
	    for(Node node:subNodes){
	    	if(index == nodes.length -1)
		    	objList.add(node);
	    	else
	    	    getExpObjs(node, objList, nodes, index+1);			
      }	  
	}
		
	private static List<Object> getExpObjs(String express, Node rootNode){
		if(rootNode == null || express == null) 
			return null;
			
		List<Object> objList = new ArrayList<Object>();	
		String [] nodes = express.split("\\/");
		int index=0;
		// If no segment names the root or ".", index ends at nodes.length, the recursion starts
		// past the end, and the list stays empty.
		for(; index<nodes.length; index++)
			if(nodes[index].equals(".") || nodes[index].equals(rootNode.getNodeName()))
				break;

		getExpObjs(rootNode, objList, nodes, index+1);
		return objList;
	}	

	public static String getAttr(Node node, String name){
		String result = null; 
		// The value of the last attribute with a matching name is returned; null when none
		// matches.
		NamedNodeMap attrs = node.getAttributes();
		for(int i=0; i < attrs.getLength(); i++){
			Node curAttr = attrs.item(i);
			if(curAttr.getNodeName().equals(name))
				result = curAttr.getNodeValue();
		}

		return result;
	}
	
	public static String getText(Node node){
		// Joins only direct text and CDATA children, so text inside nested elements is left out;
		// returns "" when there is none.
		String result = "";
		NodeList sonNodes = node.getChildNodes();
		for(int i=0; i< sonNodes.getLength(); i++){
			Node sonNode = sonNodes.item(i);
			short sonType = sonNode.getNodeType();
			if(sonType == Document.TEXT_NODE)
				result += sonNode.getNodeValue();
			else if(sonType == Document.CDATA_SECTION_NODE){
				result += ((CDATASection)sonNode).getData();
			}
		}

		return result;
	}
	
	//获取node的一个子节点，指定子节点的名称，表达式 .../{foo:bar}[@attr=="123"]/
	public static Node getSubNode(Node node, String xname, String xexp){
		Node curNode = null;
		NodeList son = node.getChildNodes();

        // Returns the first child whose name matches and which passes the filter, or null when
        // none does.
        for(int k=0; k<son.getLength(); k++){
			Node soni = son.item(k);
			if(soni.getNodeName().equals(xname) && Express.isExpNode(soni, xexp)){
				curNode = soni;
				break;	
			}
		}

		return curNode;
	}

	//得到一个子节点里的所有此类的子节点
	public static List<Node> getSubNodes(Node node, String name, String xexp){
		// Collects every matching child in child order; when none match, the list is empty, not
		// null.
		List<Node> listResult = new ArrayList<Node>();
		
		NodeList nodes = node.getChildNodes();
		for(int i=0; i<nodes.getLength(); i++){
			Node nodei = nodes.item(i);
			if(nodei.getNodeName().equals(name)){
				if(Express.isExpNode(nodei, xexp)){
				    listResult.add(nodei);				
				}
			}
		}

		return listResult;		
	}
	
	private static String getNodeExp(String name){
		// An empty result is treated by callers as a segment without a filter.
		return Express.getBracketExp(name, "", '[', ']');	
	}
	
	private static String getNodeKey(String name){
		// Called only for segments that have a filter; a name without '[' gives "".
		String result = "";
		int pos = name.indexOf('[');
		if(pos >= 0)
			result = name.substring(0, pos);
		
		return result;
	}
	
	public static void testJPath(Context baseCon)
	{
        InputStream inputStream = Assets.getFileStream(baseCon, "appconfig.xml");
        Document doc = DomUtil.xmlParse(inputStream);
        Node root = doc.getDocumentElement();
	}
}
