package com.dorvilix.miner.comments;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * A <code>SimpleXMLCommentEditor</code> implements the interface <code>XMLCommentEditor</code>
 * 	<p>
 *  This class provides an implimentation of an <code>XMLCommentEditor</code> that simply
 *  passes a hidden XML dom to the XSL transformer and expects that the resulting HTML
 *  contains all of the proper information for the comment editor GUI. There is no guarantee
 *  of any real functionality, including versioning, or of an even correct display. 
 *  </p>
 */
public class SimpleXMLCommentEditor implements XMLCommentEditor
{
	// Define the return value constants.
	public static int CANCEL_OPTION = 1;
	public static int APPROVE_OPTION = 2;
	public static int ERROR_OPTION = 3;

	// Hold a handle on the comments style sheet.
	private StreamSource xSLStylesheetStreamSource = null;
	
	// Hold a handle on the comments element director.
	protected Element commentElement = null;
	
	// Held handles to pass the current dom through XSL/T.
	private TransformerFactory transformerFactory = null;
	private Transformer transformer = null;
	private StreamResult hTMLComment = null;

	// Held handle for getting access to write to the dom.
	private Document document = null;
	
	// Held handles to store user information. 
	private String userName = "Anonymous Guest";
	private boolean isAuthor = false;

	// Held handle for getting access to application and component data.
	private String componentName = "Unknown";
	 
	// Hold the return value for the editor dialog.	
	private int returnValue = ERROR_OPTION;
	
	//Dialog Components Area.
	private boolean showEditorDialog = true;

	// Actual references to the dialog meat	
	private JDialog jDialog= new JDialog();
	
	// size members for the JDialog.
	private static int DIALOG_WIDTH = 475;
	private static int DIALOG_HEIGHT = 447;
	
	// Initialization flag.
	private boolean hasBeenInitialized = false;

	// GUI Elements of the main comment editor dialog.	
	private BorderLayout borderLayoutMain = new BorderLayout();
	private JPanel jPanelMain = new JPanel();
	private JScrollPane jScrollPaneComments = new JScrollPane();
	private JEditorPane jEditorPaneComments = new JEditorPane();
	private JComboBox jComboBoxCommentType = new JComboBox();
	private JTextArea jTextAreaNewComment = new JTextArea();
	private JLabel jLabelSubmit = new JLabel();
	private JButton jButtonSubmit = new JButton();
	private JButton jButtonOk = new JButton();
	private JButton jButtonCancel = new JButton();
	
	/**
	 * <p>
	 * Use this constructor to create a <code>SimpleXMLCommentEditor</code> object.
	 * Internally, it uses the provided XSL stylesheet in all future conversations 
	 * to HTML.
	 * </p>
	 */
	public SimpleXMLCommentEditor(File xSLStylesheet, Element xMLInitialStateElement, String userName, boolean isAuthor) throws InvalidXMLCommentException
	{
		// Both constructors leave componentName at its field default when initializeDialog runs,
		// so the author title written into the DOM at this point is the default name, not one set
		// later.
		super();
		setXSLStylesheet(xSLStylesheet);
		this.userName = userName;
		this.isAuthor = isAuthor;
		// If you pass in an initial state use it instead of the generated one.
		commentElement = xMLInitialStateElement;
		// The owner document is kept so that later text nodes are created in the same document as
		// the element they replace; the caller's element is edited in place.
		document = commentElement.getOwnerDocument();
		
		// Initialize and set it up.
		initializeDialog(new Frame());
		// Renders the element again after initializeDialog has already rendered it twice; each
		// call rebuilds the transformer from the stylesheet source.
		setCommentElement(commentElement);
	}

	public SimpleXMLCommentEditor(File xSLStylesheet, String userName, boolean isAuthor) throws InvalidXMLCommentException 
	{
		super();
		setXSLStylesheet(xSLStylesheet);
		this.userName = userName;
		this.isAuthor = isAuthor;
		// If you do not provide an initial state, use the generated one.
		commentElement = generateDefaultCommentElement();
		document = commentElement.getOwnerDocument();
		
		// Initialize and set it up.
		initializeDialog(new Frame());
		setCommentElement(commentElement);
	}
	
	public int showEditorDialog(Frame parent)
	{
		return showEditorDialog(parent, "Comment Editor");
	}
	
	public int showEditorDialog(Frame parent, String title)
	{
		// Every call throws away the previous JDialog and all of its components and builds new
		// ones parented to the given frame, so no state typed into the old text area survives.
		initializeDialog(parent);
		jDialog.setTitle(title);
		// Place this dialog at offset local to the parent.
		Point p = parent.getLocation();
		p.translate(100,100);
		jDialog.setLocation(p);

		// The scroll position is reset after the rebuild so the rendered HTML is shown from its
		// top.
		jEditorPaneComments.setCaretPosition(0);
		// Show modal dialog.
		setReturnValue(ERROR_OPTION);
		jDialog.show();
		// returnValue is set to ERROR_OPTION before each showing and is only changed by Ok or
		// Cancel; closing with the window control hides the dialog and returns ERROR_OPTION.
		return returnValue;
	}

	/**
	 * Internal GUI initialization of the dialog, called from the various 
	 * 	constructors or setters, defines and builds the GUI.
	 * @param parent Frame Input, this is necessary to inform the modal
	 * 	dialog of its parent.
	 */
	private void initializeDialog(Frame parent)
	{
		// Provide the dialog the handle of its absolute parent.
		jDialog = new JDialog(parent);
		// Define components in the dialog.		
		borderLayoutMain = new BorderLayout();
		jPanelMain = new JPanel();
		jScrollPaneComments = new JScrollPane();
		jEditorPaneComments = new JEditorPane();
		jComboBoxCommentType = new JComboBox();
		jTextAreaNewComment = new JTextArea();
		jLabelSubmit = new JLabel();
		jButtonSubmit = new JButton();
		jButtonOk = new JButton();
		jButtonCancel = new JButton();
		
		// Set the various component listeners.

		jDialog.setModal(true);

		// Add a ComponentAdapter to determine Min/Max size. 
		jDialog.addComponentListener(new ComponentAdapter()
		{
			// Enforces a minimum size of 475 by 447: a resize to 300 by 600 is pushed back to 475
			// by 600. Calling setSize from inside the resize handler is harmless because the
			// second event already meets the minimum.
			public void componentResized(ComponentEvent event)
			{
				// Handle for available ContentPane.
				if(event.getSource() instanceof JDialog)
				{
					// Only resize if handle is of JDialog.
					Dimension dim = jDialog.getSize();
					dim.height = Math.max(dim.height, DIALOG_HEIGHT);
					dim.width = Math.max(dim.width, DIALOG_WIDTH);
					jDialog.setSize(dim);
				}	
			}
		});

		// Set the default Exit control.
		jDialog.setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);

		// Size the default dialog.
		jDialog.pack();
		// pack runs before any component is added, so this fixed size, not the packed size, is
		// what the dialog first shows.
		jDialog.setSize(DIALOG_WIDTH,DIALOG_HEIGHT);

		jDialog.getContentPane().setLayout(borderLayoutMain);
		Container contentPane = jDialog.getContentPane();
		// This replaces the borderLayoutMain just set on the content pane, so borderLayoutMain's
		// horizontal gap of 5 has no effect on the dialog.
		contentPane.setLayout(new BorderLayout());

		jEditorPaneComments.setBorder(BorderFactory.createEtchedBorder());
		// A height of only 21 is preferred for the viewer; its displayed height comes from the 0.8
		// vertical weight in the edit panel grid.
		jEditorPaneComments.setPreferredSize(new Dimension(452, 21));
		// The content type must be set before setCommentElement, which takes the editor kit from
		// this pane to build an HTML document.
		jEditorPaneComments.setContentType("text/html");		
		jEditorPaneComments.setFont(jComboBoxCommentType.getFont());	
		jScrollPaneComments.getViewport().add(jEditorPaneComments, null);

		jTextAreaNewComment.setLineWrap(true);
		jTextAreaNewComment.setWrapStyleWord(true);
		jTextAreaNewComment.setBorder(BorderFactory.createEtchedBorder());
		jTextAreaNewComment.setFont(jComboBoxCommentType.getFont());

		jPanelMain.setBorder(BorderFactory.createEtchedBorder());
		borderLayoutMain.setHgap(5);
		JScrollPane textAreaScrollPane = new JScrollPane(jTextAreaNewComment);

		jDialog.getContentPane().add(jPanelMain, java.awt.BorderLayout.CENTER);

		// The OK and Cancel button controls were taking vertical space from
		// the Editor Panel, so we just used one big panel inside another,
		// and it works fine.
		
		    // Main panel - contains edit panel.
		jPanelMain.setLayout(new GridBagLayout());
		
		GridBagConstraints pConstraints = new GridBagConstraints();
		pConstraints.anchor = GridBagConstraints.NORTHWEST;
		pConstraints.fill = GridBagConstraints.BOTH;
		pConstraints.insets = new Insets(5, 5, 5, 5);
		pConstraints.weightx = 1.0;
		pConstraints.weighty = 1.0;

		JPanel editPanel = new JPanel();
		JPanel typePanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		typePanel.setLayout( new BoxLayout( typePanel, BoxLayout.X_AXIS ) );
		typePanel.add( Box.createHorizontalGlue() );
		typePanel.add( jLabelSubmit );
		typePanel.add( jComboBoxCommentType );

		buttonPanel.setLayout(new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		buttonPanel.add( jButtonSubmit );
		buttonPanel.add( Box.createHorizontalGlue() );
		buttonPanel.add( jButtonOk );
		buttonPanel.add( Box.createHorizontalGlue() );
		buttonPanel.add( jButtonCancel );
		
		// Edit panel - contained in main panel.
		editPanel.setLayout(new GridBagLayout());
		GridBagConstraints eConstraints = new GridBagConstraints();
		eConstraints.anchor = GridBagConstraints.NORTHWEST;
		eConstraints.fill = GridBagConstraints.BOTH;
		eConstraints.insets = new Insets(3, 3, 3, 3);
		eConstraints.weightx = 1.0;
		// The history pane gets 0.8 of the spare height and the new-comment area 0.2; the type and
		// button rows have weight 0 and keep their preferred height.
		eConstraints.weighty = 0.8;
		eConstraints.gridy = 0;

		editPanel.add(jScrollPaneComments, eConstraints);

		// Type panel - internal to edit panel.
		eConstraints.gridy++;
		eConstraints.weighty = 0.0;
		editPanel.add(typePanel, eConstraints);

		
		// Edit area - internal to edit panel.
		eConstraints.gridy++;
		eConstraints.weighty = 0.2;
		editPanel.add(textAreaScrollPane, eConstraints);

		// Button panel - internal to edit panel.
		eConstraints.gridy++;
		eConstraints.weighty = 0.0;
		editPanel.add(buttonPanel, eConstraints);
		
		jPanelMain.add(editPanel, pConstraints);

		jLabelSubmit.setText("Submit:");
		jLabelSubmit.setForeground(SystemColor.activeCaption);

		jButtonSubmit.setText("Submit");
		
		jButtonSubmit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonSubmit_actionPerformed(e);
			}
		});

		jButtonOk.setText("Ok");
		jButtonOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonOk_actionPerformed(e);
			}
		});

		jButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonCancel_actionPerformed(e);
			}
		});
		jButtonCancel.setText("Cancel");

		// The item text is compared literally in setCommentElement and in the Submit handler, so
		// renaming "Description" changes which branch runs.
		jComboBoxCommentType.addItem("Description");
		jComboBoxCommentType.addItem("Discussion");
		jComboBoxCommentType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jComboBoxCommentType_actionPerformed(e);
			}
		});

		try
		{
			// Get the comment element from the source XML file and format for display.
			setCommentElement(commentElement);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Update the Comment with a new title.

		// Traverse the element tree to get the correct element
		NodeList nL = commentElement.getElementsByTagName( "AuthorCommentText");		
		// The result of the first lookup is overwritten and never used.
		nL = commentElement.getElementsByTagName( "AuthorCommentTitle");		

		// Get the Component Name and use it as the title for the Author Comment
		Text tempNode = document.createTextNode(getComponentName());
		// Requires at least one AuthorCommentTitle element that already has a child node; an empty
		// or missing element throws here, and the exception is not caught.
		nL.item(0).replaceChild(tempNode, nL.item(0).getFirstChild());

		try
		{
			// Format the new comment u i template.
			setCommentElement(commentElement);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public Element getCommentElement()
	{
		return this.commentElement;
	}

	public void setXSLStylesheet(File xSLStylesheet) throws InvalidXMLCommentException
	{
		try
		{
			// Only a path string is stored, so the file is read each time a transformer is
			// created, and a missing file shows up as an error during setCommentElement, not here.
			this.xSLStylesheetStreamSource = new StreamSource(xSLStylesheet.getAbsolutePath());
		}
		catch(Exception e)
		{
			throw new InvalidXMLCommentException("Problems reading XSLStylesheet upon setting XSLStylesheet.", e);
		}
	}

	public void setCommentElement(Element xMLCommentElement) throws InvalidXMLCommentException
	{
		//Store the latest comment DOM
		this.commentElement =  xMLCommentElement;
		this.document = this.commentElement.getOwnerDocument();
		// Render the comment object as HTML.
		try
		{
			// The whole owning document is transformed, not just commentElement, so nodes outside
			// the element also reach the stylesheet.
			this.hTMLComment = new StreamResult(new ByteArrayOutputStream());
			this.transformerFactory = TransformerFactory.newInstance();
			this.transformer = transformerFactory.newTransformer(xSLStylesheetStreamSource);
			this.transformer.transform(new DOMSource(this.document), this.hTMLComment);
		}		
		catch(Exception e)
		{
			// Any failure leaves hTMLComment, the transformer and the displayed text from the
			// previous successful render while commentElement and document already point to the
			// new values.
			throw new InvalidXMLCommentException("Problems reading XSLStylesheet or XML/XSL not compatible.", e);
		}

		// Update the comment text area in the comment dialog.
		String hTMLCommentString = this.hTMLComment.getOutputStream().toString();
		jEditorPaneComments.setDocument(jEditorPaneComments.getEditorKit()
										.createDefaultDocument());
		jEditorPaneComments.getDocument().putProperty("IgnoreCharsetDirective",
								 Boolean.TRUE);

		jEditorPaneComments.setEditable(false);
		jEditorPaneComments.setText(hTMLCommentString);
		jEditorPaneComments.validate();
		jEditorPaneComments.setFont(jComboBoxCommentType.getFont());	
		String tempString = (String)jComboBoxCommentType.getSelectedItem();
		// Only the Description view is scrolled back to the top; in Discussion the pane keeps the
		// caret position setText leaves.
		if(tempString.equals("Description"))
		{
			jEditorPaneComments.setCaretPosition(0);
			JScrollBar tempSB = jScrollPaneComments.getVerticalScrollBar();	
			tempSB.setValue(0);
		}
	}

	private String generateDefaultCommentState()
	{
		StringBuffer tempSB = new StringBuffer();

		// This is pretty important, although it is a very minor part of the entire
		// initialization try to get the spacing right because it gets displayed.
		tempSB.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		tempSB.append("<?xml-stylesheet type=\"text/xsl\" href=\"CommentsStylesheet.xsl\"?>");
		tempSB.append("<ComponentComments>");
		tempSB.append("	<AuthorComments>");
		tempSB.append("		<AuthorName>Not Provided</AuthorName>");
		tempSB.append("		<AuthorCommentTitle>Not Provided</AuthorCommentTitle>");
		tempSB.append("		<AuthorCommentDateCreated>Not Provided</AuthorCommentDateCreated>");
		tempSB.append("		<AuthorCommentText>Not Provided</AuthorCommentText>");
		tempSB.append("	</AuthorComments>");		
		tempSB.append("	<DiscussionComments>");
		tempSB.append("		<Comment>");		
		tempSB.append("			<CommentAuthor>Not Provided</CommentAuthor>");
		tempSB.append("			<CommentDateCreated>Not Provided</CommentDateCreated>");
		tempSB.append("			<CommentTitle>Not Provided</CommentTitle>");
		tempSB.append("			<CommentText>Not Provided</CommentText>");
		tempSB.append("		</Comment>");
		tempSB.append("	</DiscussionComments>");
		tempSB.append("</ComponentComments>");
	
		return tempSB.toString();
	}
	
	private InputSource generateDefaultCommentSource()
	{
		StringReader stringReader = new StringReader(generateDefaultCommentState());
		return new InputSource(stringReader);
	}
	
	protected Element generateDefaultCommentElement()
	{
		Document document = null;
	
		// Create an empty document object initializer from the base XML source.
		// Generate a DOM.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse( generateDefaultCommentSource() );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		// If parsing failed, document is still null and this line throws NullPointerException.
		return document.getDocumentElement();
	}
		
	private void jComboBoxCommentType_actionPerformed(ActionEvent e)
	{
	}
	
	private void jButtonOk_actionPerformed(ActionEvent e)
	{
		setReturnValue(XMLCommentEditor.APPROVE_OPTION);
		jDialog.hide();
	}
	
	private void jButtonSubmit_actionPerformed(ActionEvent e)
	{
		String tempString = (String)jComboBoxCommentType.getSelectedItem();
	
		// Text made only of whitespace is not empty and is still submitted.
		if(jTextAreaNewComment.getText().equals(""))
		{
			System.err.println("No comment to add.");		
		}
		else
		{
			if(tempString.equals("Description"))
			{
				// Traverse the element tree to get the correct element
				// Copy the comment document un-editable area.
	
				//Copy the author's comment text
				NodeList nL = commentElement.getElementsByTagName( "AuthorCommentText");		
					
				Text tempNode = document.createTextNode(jTextAreaNewComment.getText());
				// Each replaceChild needs the named element to exist and already hold a first
				// child; an empty element throws DOMException.
				nL.item(0).replaceChild(tempNode, nL.item(0).getFirstChild());
	
				//Update the date-created
				nL = commentElement.getElementsByTagName( "AuthorCommentDateCreated");		
					
				// Get system time & convert to external format
				Date tempDate = new Date();
			
				//TODO: Replace this 'new' operator with a factory method
				DateFormat formatter = new SimpleDateFormat("MMMMM dd, yyyyy");
	
				//format the time							
				String strDate = formatter.format(tempDate);
				tempNode = document.createTextNode(strDate);
				nL.item(0).replaceChild(tempNode, nL.item(0).getFirstChild());
	
				//Update the AuthorName
				nL = commentElement.getElementsByTagName( "AuthorName");		
					
				tempNode = document.createTextNode(getUserName());
				nL.item(0).replaceChild(tempNode,nL.item(0).getFirstChild());	
	
				//Update the AuthorCommentTitle
				nL = commentElement.getElementsByTagName( "AuthorCommentTitle");		
					
				tempNode = document.createTextNode(getComponentName());
				nL.item(0).replaceChild(tempNode, nL.item(0).getFirstChild());
			}
			else
			{
				// The first Comment element serves as the template for every new discussion entry,
				// so at least one must always remain in the document.
				NodeList nL = commentElement.getElementsByTagName("Comment");
				Element tempCommentElement =
					(Element)nL.item(0).cloneNode(true);
	
				// There must always be at least one new comment: -Comment-
	
				//Replace the text with the new comment
				NodeList nL2 = tempCommentElement.getElementsByTagName("CommentText");
				Element tempCommentText = (Element)nL2.item(0);
	
				// The placeholder comment is replaced instead of appended to.
				boolean replaceCommentTextRoot = false;
				// Only the placeholder text "Not Provided" marks the template as unused; once it
				// is replaced, later submissions append copies of the first real comment with new
				// text, author and date.
				if(tempCommentText.getTextContent().startsWith("Not Provided"))
				{
					replaceCommentTextRoot = true;				
				}
	
				Text tempNode = document.createTextNode(jTextAreaNewComment.getText());
				tempCommentText.replaceChild(tempNode, tempCommentText.getFirstChild());
				
				// Update the author.
				nL2 = tempCommentElement.getElementsByTagName("CommentAuthor");
				Element tempCommentAuthor = (Element)nL2.item(0);
				
				// Update the author.
				tempNode = document.createTextNode(getUserName());
				tempCommentAuthor.replaceChild(tempNode, tempCommentAuthor.getFirstChild());
	
				// Update the date-time stamp on the new comments
				nL2 = tempCommentElement.getElementsByTagName("CommentDateCreated");
	
				// Traverse the element tree to get the correct element
				Element tempCommentDateCreated = (Element)nL2.item(0);
				
				// Get system time & convert to external format
				Date tempDate = new Date();
				// hh gives a 12-hour clock, so the a marker is needed to tell morning from
				// afternoon, as in "03.07.09 at 02:15 PM".
				DateFormat formatter = new SimpleDateFormat("MM.dd.yy 'at' hh:mm a");
				//format the time							
				String strDate = formatter.format(tempDate);
				tempNode = document.createTextNode(strDate);
				tempCommentDateCreated.replaceChild(tempNode, tempCommentDateCreated.getFirstChild());
			
				// if the node "Comment" has child "Not Provided"
				// replace the entire node
				if(replaceCommentTextRoot)
				{
					// The placeholder Comment is swapped for the filled copy, so the list never
					// shows both the placeholder and the first real entry.
					nL.item(0).getParentNode().replaceChild(tempCommentElement, nL.item(0));
				}
				// else
				// append new node
				else
				{
					nL.item(0).getParentNode().appendChild(tempCommentElement);
				}
			}
			try
			{				
				// Re-render the updated comment.
				setCommentElement(commentElement);
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
		}
		// The input area is cleared even when there was nothing to add or rendering failed.
		jTextAreaNewComment.setText("");
	}
	
	private void jButtonCancel_actionPerformed(ActionEvent e)
	{
		setReturnValue(XMLCommentEditor.CANCEL_OPTION);
		jDialog.hide();
	}

	protected void setReturnValue(int returnValue)
	{
		this.returnValue = returnValue;
	}

	/**
	 * @return String The member variable <code>userName</code> as a <code>String</code>
	 */
	public String getUserName()
	{
		return this.userName;
	}
	
	/**
	 * @return String The member variable <code>componentName</code> as a <code>String</code>
	 */
	public String getComponentName()
	{
		return this.componentName;
	}

	/**
	 * @return boolean T/F based on current comment author status.
	 */
	public boolean isAuthor()
	{
		return this.isAuthor;
	}
	
	/**
	 * @param userName
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
		
	/**
	 * @param isAuthor
	 */
	public void setIsAuthor(boolean isAuthor)
	{
		this.isAuthor = isAuthor;
	}
	
	/**
	 * @param componentName
	 */
	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}

	public static void main(String[] args)
	{
		//	Create the factory for this Comment Editor implimentation.
		XMLCommentEditorFactory factory = new  XMLCommentEditorFactory(new File(com.dorvilix.miner.CommentUtilities.COMMENTS_XSL_FILE));	
		XMLCommentEditor editor = factory.createXMLCommentEditor(XMLCommentEditorFactory.SIMPLE_XML_COMMENT_EDITOR);
		editor.setUserName("Anonymous Guest");
		editor.setComponentName("Unknown");
		editor.showEditorDialog(new Frame(), "Comment Editor");
	}


}
