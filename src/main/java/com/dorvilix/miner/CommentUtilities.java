package com.dorvilix.miner;

import com.dorvilix.miner.comments.InvalidXMLCommentException;
import com.dorvilix.miner.comments.XMLCommentEditor;
import com.dorvilix.miner.comments.XMLCommentEditorFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Static helpers that read, build and edit the ComponentComments XML fragment kept with each node.
 * The tag constants below fix the element names a new fragment is built with and that lookups
 * search for.
 */
public class CommentUtilities {

    // the name of the file from which to read the comments xsl stylesheet
    public static final String COMMENTS_XSL_FILE = XMLTree.XSL_DIRECTORY + "CommentsStylesheet.xsl";
    // the XML tag that starts the xml comments
    public static final String COMPONENT_COMMENTS_NODE_TAG = "ComponentComments";
    // the XML tag that starts the xml author comments
    public static final String AUTHOR_COMMENTS_NODE_TAG = "AuthorComments";
    // the XML tag that starts the xml author name
    public static final String AUTHOR_NAME_NODE_TAG = "AuthorName";
    // the XML tag that starts the xml author comment title
    public static final String AUTHOR_TITLE_NODE_TAG = "AuthorCommentTitle";
    // the XML tag that starts the xml author comment date
    public static final String AUTHOR_DATE_NODE_TAG = "AuthorCommentDateCreated";
    // the XML tag that starts the xml author comment text
    public static final String AUTHOR_TEXT_NODE_TAG = "AuthorCommentText";
    // the XML tag that starts the xml discussion comments
    public static final String DISCUSSION_COMMENTS_NODE_TAG = "DiscussionComments";
    // the XML tag that starts an xml comment
    public static final String COMMENT_NODE_TAG = "Comment";
    // the XML tag that starts the xml discussion comments' author
    public static final String COMMENT_AUTHOR_NODE_TAG = "CommentAuthor";
    // the XML tag that starts the xml discussion comments' date
    public static final String COMMENT_DATE_NODE_TAG = "CommentDateCreated";
    // the XML tag that starts the xml discussion comments' title
    public static final String COMMENT_TITLE_NODE_TAG = "CommentTitle";
    // the XML tag that starts the xml discussion comments' text
    public static final String COMMENT_TEXT_NODE_TAG = "CommentText";
    // The "Not provided" tag for those xml nodes that have no text
    public static final String NOT_PROVIDED_TAG = "Not Provided";

    /**
     * Created lazily on the first edit and then reused for every later edit; it is never reset, so
     * the stylesheet file is read only once.
     */
    private static XMLCommentEditorFactory g_editorFactory = null;


    /**
     * Edits the comments portion of a node's xml.
     *
     * @param commentsElement - the node's current comment element.
     * @param componentName - the name of the component being edited.
     */
    public static Element editComments(Element commentsElement, String componentName) throws InvalidXMLCommentException {

      // create the factory if necessary
      if (g_editorFactory == null)
        g_editorFactory = new XMLCommentEditorFactory(new File(COMMENTS_XSL_FILE));

      // get an editor of the simple type.
      XMLCommentEditor editor = g_editorFactory.createXMLCommentEditor(XMLCommentEditorFactory.SIMPLE_XML_COMMENT_EDITOR);
      // The editor is given the current user and component name before any comment element, so
      // both are set even when no element exists yet.
      editor.setUserName(MinerApp.getUserName());
      editor.setComponentName(componentName);
      // With a null element the editor gets no comment element at all and opens on whatever it
      // creates by default.
      if  (commentsElement != null)
        try {
           // use the "import" method to prevent "element does not belong to document"
           // exceptions
           DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
           // Copying into a fresh standalone document lets the editor insert new nodes without
           // mixing owner documents; the caller's element is left untouched unless the edit is
           // accepted.
           DocumentBuilder builder = dbFactory.newDocumentBuilder();
           Document document = builder.newDocument();
           Element el = (Element) document.importNode(commentsElement, true);
           document.appendChild(el);
           editor.setCommentElement(el);
        } catch (Exception e) {
           // If the copy fails for any reason, the editor works on the caller's own element
           // instead, so edits may then land in the original tree directly.
           editor.setCommentElement(commentsElement);
        }

      // show the editor
      int resultValue = editor.showEditorDialog(MinerApp.getMainFrame(), "Comment Editor");

      // handle the result
      if (resultValue == 2)
           commentsElement = editor.getCommentElement();

    // Only a result of 2 replaces the element; any other result returns the argument unchanged,
    // which may be null.
    return commentsElement;

    }


    /**
     * Creates new comment elements.
     *
     * @param document - the document in which to place the elements.
     * @param user - the user name.
     * @param time - the creation time.
     */
    public static Element createNewComments(Document document, String user, String time) {

        // A null document is replaced by a new empty one, so the returned element then belongs to
        // a document the caller does not hold. If no builder can be made, the trace is printed and
        // null is returned.
        if (document == null)
            try {
                 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                 DocumentBuilder builder = factory.newDocumentBuilder();
                 document = builder.newDocument();
            } catch (Exception e) {
                 e.printStackTrace();
                 return null;
            }

      // Builds the fixed skeleton ComponentComments > AuthorComments(AuthorName,
      // AuthorCommentTitle, AuthorCommentDateCreated, AuthorCommentText) plus DiscussionComments >
      // Comment(CommentAuthor, CommentDateCreated, CommentTitle, CommentText). Only user and time
      // come from the arguments; every other text is "Not Provided".
      Element compComment = document.createElement(COMPONENT_COMMENTS_NODE_TAG);
      Element authComment = document.createElement(AUTHOR_COMMENTS_NODE_TAG);
      Element authorChild = document.createElement(AUTHOR_NAME_NODE_TAG);
      Text text = document.createTextNode(user);
      authorChild.appendChild(text);
      authComment.appendChild(authorChild);
      authorChild = document.createElement(AUTHOR_TITLE_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      authorChild.appendChild(text);
      authComment.appendChild(authorChild);
      authorChild = document.createElement(AUTHOR_DATE_NODE_TAG);
      text = document.createTextNode(time);
      authorChild.appendChild(text);
      authComment.appendChild(authorChild);
      authorChild = document.createElement(AUTHOR_TEXT_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      authorChild.appendChild(text);
      authComment.appendChild(authorChild);
      Element discComment = document.createElement(DISCUSSION_COMMENTS_NODE_TAG);
      Element comment = document.createElement(COMMENT_NODE_TAG);
      Element commentChild = document.createElement(COMMENT_AUTHOR_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      commentChild.appendChild(text);
      comment.appendChild(commentChild);
      commentChild = document.createElement(COMMENT_DATE_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      commentChild.appendChild(text);
      comment.appendChild(commentChild);
      commentChild = document.createElement(COMMENT_TITLE_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      commentChild.appendChild(text);
      comment.appendChild(commentChild);
      commentChild = document.createElement(COMMENT_TEXT_NODE_TAG);
      text = document.createTextNode(NOT_PROVIDED_TAG);
      commentChild.appendChild(text);
      comment.appendChild(commentChild);
      discComment.appendChild(comment);
      // The fragment is returned detached; the caller must append it wherever it belongs.
      compComment.appendChild(authComment);
      compComment.appendChild(discComment);
      return compComment;
    }


    /**
     * Gets the comments element from a node's xml.
     *
     * @param elt - the node's element.
     */
    public static final Element getChildCommentsElement(Element elt) {
        // Searches all descendants, not just direct children, and takes the first match in
        // document order. A NodeList with no match returns null from item(0), so the result is
        // null when no comments exist.
        Element result = null;

        NodeList nodes = elt.getElementsByTagName(COMPONENT_COMMENTS_NODE_TAG);
        if (nodes != null)
            result = (Element) nodes.item(0);

        return result;
    }
}
