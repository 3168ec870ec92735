/*
 * Holds and checks the settings of the transpose node. The constructors pass an XML element or
 * node info to the parent, showPropertiesDialog opens the shared transpose dialog on this model,
 * and isPropertiesValid decides whether the configured column roles can run.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Subclass of the ActivityNodeModel used to hold all properties and property checking for
 * an activity node
 *
 */
public class TransposeNodeModel extends ActivityNodeModel
{
   public TransposeNodeModel( Element elt )
   {
      super(elt);
   }
  
   public TransposeNodeModel( XTNetwork.NodeInfo nodeInfo )
   {
      super( nodeInfo );
   }
   
   /**
    * Puts up the activity node model specific properties dialog
    */
   @Override
   public void showPropertiesDialog(boolean modality)
   {
      // The dialog is a shared instance, so its modality is set again before each show.
      NodeDialog dialog = TransposeDialog.getInstance();
      dialog.setModal(modality);
      dialog.show(this);
   }

   /**
    * Determines if the node's properties are valid.
    * 
    * @return <code>true</code> if the node's properties are valid.
    */
   @Override
   public boolean isPropertiesValid()
   {
      XTProps props = getXTProps();
      Vector columns;
      boolean indepValid = false;      
      Vector roleVec;

      // When input is available, any configured column missing from the input metadata makes the
      // properties invalid; exceptions during this check are swallowed and checking continues.
      try
      {        
         if( isInputValid() ) 
         {
            XTMetaData md = getInputMetaData( 0 );
            columns = props.getSubProperties( "columnRoles" );

            for( int i = columns.size() - 1; i >= 0; i-- )
            {
               if( md.nameToOrdinal((String)columns.get( i ) ) == -1 )
               {
                  return false;
               }
            }
         }
      }
      catch( Exception e ) {}

      // Otherwise the properties are valid if any configured role is independent.
      roleVec = props.getSubPropertyValues( "columnRoles" );      

      for( int i = 0; i < roleVec.size() ; i++ )
      {
         if( XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(roleVec.get( i )) )
         {
            indepValid = true;
            break;
         }
      }

      // Fallback: with a state and valid input, an independent role in the input metadata also
      // counts, which matches the engine using the input's own roles when none are configured.
      if( getState() != null && isInputValid() )
      {   
         try
         {
            XTMetaData md = getInputMetaData( 0 );
            if (md!=null)
            {
               roleVec = md.getColumnRoles();
               for( int i = 0; i < roleVec.size() ; i++ )
               {
                  if(  XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG.equals(roleVec.get( i ) ) )
                  {
                     indepValid = true;
                     break;
                  }
               }
            }
         }
         catch( Exception e )
         {
            e.printStackTrace();
         }      
      }

      return indepValid;
   }

}
