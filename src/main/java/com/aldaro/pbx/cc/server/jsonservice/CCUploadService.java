/*
 * Handles multipart uploads for both GET and POST. It reads every part, keeps the last "entity"
 * form field and the name of the last file part, and deletes each part's stored data. It then
 * writes a small HTML page whose script calls uploadComplete on the parent window, if that
 * function exists, passing a content string chosen by entity. For most entities the content is the
 * uploaded file name; "generator" and "backupRestore" send fixed JSON text instead. One
 * underscored entity value writes an alert page and returns early.
 */
package com.aldaro.pbx.cc.server.jsonservice;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@Singleton
public class CCUploadService extends HttpServlet
{
	public static Logger logger = Logger.getLogger(CCUploadService.class);
	 
	
	 public void destroy() 
	 {
		super.destroy();
	 }

	 public void doGet(HttpServletRequest request, HttpServletResponse response)
	 throws ServletException, IOException
	 {
		processRequest(request, response);
	 }

	 public void doPost(HttpServletRequest request, HttpServletResponse response)
	 throws ServletException, IOException
	 {
		processRequest(request, response);
	 }

	 /**
	  * Configures log4j from WEB-INF/conf/logging.conf under the web application's real path each
	  * time the servlet is initialised.
	  */
	 public void init(ServletConfig config) throws ServletException
	 {
		super.init(config);
		
		config.getServletContext().getRealPath("/");
	

		// init logger (BEGIN)
		String conffolder = config.getServletContext().getRealPath("WEB-INF/conf/");
		PropertyConfigurator.configure(conffolder+"/logging.conf");
		// init logger (END)
	}

	 // escapes a value for use inside a single-quoted JavaScript string in an HTML script block
	 private static String escapeJs(String value)
	 {
		// A null value comes back as null, which the string concatenation at the call site prints
		// as the word null.
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				// Angle brackets become hex escapes so that a value containing "</script>" cannot
				// end the script block early.
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	 }

	 private void processRequest(HttpServletRequest request, HttpServletResponse response)
	 throws ServletException, IOException
	 {
	
		   String entity = "";
		   String fileName = "";
	       // DiskFileItemFactory keeps small parts in memory and writes larger ones to temporary
	       // files; item.delete later removes that storage.
	       FileItemFactory factory = new DiskFileItemFactory();	
	       ServletFileUpload upload = new ServletFileUpload(factory);
	       List<FileItem> items = null;
           try {
			  // A parse failure leaves items null, so the page is still sent, with an empty entity
			  // and file name.
			  items = upload.parseRequest(request);
		} catch (FileUploadException e) {
		    items = null;
		}
	    if (items != null && items.size() > 0){
	        // With several parts, entity and fileName end up holding the values from the last
	        // matching part.
	        for (FileItem item : items) {
	        	if(item.isFormField()){
	        		String name = item.getFieldName();
	        		if(name.equals("entity")) entity = item.getString();
	        	}
	        	else{
	        		// FileItem.getName returns the name the client sent, which some browsers send
	        		// as a full path.
	        		fileName = item.getName();
		        	processUploadedFile(item); 
	        	}
	        	// Deleting each part right after it is handled frees its memory or temporary file
	        	// before the response is written.
	        	item.delete();
	        }
	    }
	    
		response.setContentType("text/html");
		// These three headers stop browsers and proxies from caching the response page.
		response.setHeader("Pragma", "No-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-cache");
		
		PrintWriter out = response.getWriter();

		// send responce to upload widget
		
		String content = fileName;
		// The empty statement keeps content as the file name for "sendfax", as it already was
		// before the chain.
		if(entity.equals("sendfax"));
		else if(entity.equals("generator______________________")){
			// This branch writes its own alert page and returns, so uploadComplete is never called
			// for it.
			out.println("<html>");
			out.println("<body>");
			out.println("<script type=\"text/javascript\">");
			out.println( "alert('you are trying to create 5 user extentions\\n\\n');");
			out.println("</script>");
			out.println("</body>");
			out.println("</html>");
			out.flush();
			out.close();
			return;
			
		}
		else if(entity.equals("generator")){
			//create  users
			content = "[{\"did\":\"15555550100\",\"name\":\"John Smith\",\"description\":\"John Smith\",\"last_name\":\"Smith\",\"email\":\"john@company.example\",\"pager\":\"\",\"ext\":\"100\",\"mac\":\"00:13:72:3E:74:73\",\"first_name\":\"John\"},"+
	            	"{\"did\":\"15555550101\",\"name\":\"Sam Fisher\",\"description\":\"Sam Fisher\",\"last_name\":\"Fisher\",\"email\":\"sam@company.example\",\"pager\":\"\",\"ext\":\"101\",\"mac\":\"00:13:72:3E:74:72\",\"first_name\":\"Sam\"},"+
	            	"{\"did\":\"\",\"name\":\"Larry Baldwin\",\"description\":\"Larry Baldwin\",\"last_name\":\"Baldwin\",\"email\":\"sales@company.example\",\"pager\":\"\",\"ext\":\"102\",\"mac\":\"00:13:72:3E:74:70\",\"first_name\":\"Larry\"},"+
	            	"{\"did\":\"\",\"name\":\"James Hunter\",\"description\":\"James Hunter\",\"last_name\":\"Hunter\",\"email\":\"\",\"pager\":\"\",\"ext\":\"103\",\"mac\":\"00:13:72:3E:74:74\",\"first_name\":\"James\"},"+
	            	"{\"did\":\"15555550104\",\"name\":\"Sarah White\",\"description\":\"Sarah White\",\"last_name\":\"White\",\"email\":\"\",\"pager\":\"\",\"ext\":\"104\",\"mac\":\"00:13:72:3E:74:71\",\"first_name\":\"Sarah\"}]";
		}
		else if(entity.equals("")){
		}
    	else if(entity.equals("tenant")){
    		content = fileName;
    	}
    	else if(entity.equals("recording")){
    		//recording
    		content = fileName;
    	}
    	else if(entity.equals("branding")){
    		content = fileName;
    	}
	    else if(entity.equals("backupRestore")){
	    		// This sends a fixed JSON text with status -1 and warning messages, whatever file
	    		// was uploaded.
	    		content =  "{\"status\":-1,\"data\":[{\"isWarning\":\"1\", \"fileName\":\"the uploaded file name as a file on the server(see mode RESTORE_FILE_MODE)\",\"errorMessages\":{\"mes1\":\"upload Message 1 with fileName\",\"mes11\":\"upload Message 1 with fileName\",\"mes111\":\"upload Message 1 with fileName\",\"mes2\":\"upload Message 2\"}}]}";
	    }
	    else if(entity.equals("extnumber")){
	    	content = fileName;
	    }
        else if(entity.equals("billConfigTariffImport")){
	    	content = fileName;
	    }
        else if(entity.equals("license_manager")){
        	content = fileName;
        }
        else if(entity.equals("license")){ 
        	content = fileName;
        }
        else if(entity.equals("pbxImport")){
        	content = fileName;
        }
	    
		// send responce to upload widget complete
	    out.println("<html>");
		out.println("<body>");
		out.println("<script type=\"text/javascript\">");
		// Content is escaped because it sits inside a single-quoted JavaScript string; for
		// example, a file name O'Neil.csv is written as O\'Neil.csv.
		out.println( "if (parent.uploadComplete) parent.uploadComplete('" + escapeJs(content) + "');");
		out.println("</script>");
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
	 }

	 private void processUploadedFile(FileItem item)
     {
		 
     }
	    
	    
}
