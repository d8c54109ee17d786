/*
 * Standalone program that reads one UTF-8 HTML file into memory, parses it with HTML Parser and
 * collects its iframe elements; it also opens a sibling output file whose name ends with an
 * underscore. The nested visitor adds a test attribute to every tag it visits, remembers the first
 * tag, and writes that tag's HTML to its writer when parsing finishes.
 */
package com.ixsatec.platform.test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

public class TestHtmlParser {

	public static void main(String[] args) {
		try {
			FileInputStream fis = new FileInputStream("e:/devuser/magicflu/WebContent/html/download/0c496f18-fac8-4301-ab90-6f223f54a5e2/1209975866453/1210215061890/217f6937-4975-4e0c-89ab-5b6985ce95ff.html");
			InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
			
			BufferedReader br = new BufferedReader(isr);
			
			FileOutputStream fos = new FileOutputStream("e:/devuser/magicflu/WebContent/html/download/0c496f18-fac8-4301-ab90-6f223f54a5e2/1209975866453/1210215061890/217f6937-4975-4e0c-89ab-5b6985ce95ff_.html");
			OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
			
			StringBuffer sb = new StringBuffer();
			String line = null;
			// readLine strips line endings, so each line is rejoined with CRLF before the whole
			// text is handed to the parser.
			while((line=br.readLine())!=null) {
				sb.append(line+"\r\n");
			}
			Parser parser = Parser.createParser(sb.toString(),"UTF-8");
			
			parser.parse(null);
			NodeList list1 = parser.extractAllNodesThatMatch(new TagNameFilter("iframe"));
			list1.size();
			
			br.close();
			isr.close();
			fis.close();
			
			osw.close();
			fos.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	static final class MyVisitor extends NodeVisitor {
		
		OutputStreamWriter osw;
		Tag root = null;
		boolean isRoot = true;
		
		public MyVisitor(OutputStreamWriter osw) {
			this.osw = osw;
		}
		
		 /**
		  * Only the first tag visited becomes root, so finishedParsing writes that tag's HTML,
		  * which carries the test attribute added here.
		  */
		 public void visitTag (Tag tag) {

		        tag.setAttribute("test", "test");
		        
		        if(isRoot) {
		        	root = tag;
		        	isRoot = false;
		        }
		        
		        System.out.println("\n" + tag.getTagName());
		 }
		 
		 public void finishedParsing() {
			 try {
				// If no tag was visited, root is still null, and the resulting
				// NullPointerException is caught and printed here.
				osw.write(root.toHtml());
			 } catch(Exception ex) {
				 ex.printStackTrace();
			 }
		 }

		 public void visitStringNode (Text string) {}

		
	}
}
