/*
 * Builds an SWT menu, either a pop-up on a control or a cascade under a menu item, with one push
 * item per given property. Choosing an item runs, under the context's write access, an operation
 * that adds the given component info to that property using the CHECK_AND_ADD action. show, hide
 * and dispose all act on that one menu.
 */
package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TargetPropertiesMenu {

	private final Menu menu;

	/**
	 * Creates a menu listing the given properties; selecting one adds the component info to it.
	 * 
	 * @param context
	 * @param parent
	 *            a Control or a MenuItem
	 * @param propertyList
	 * @param compInfo
	 * @param targetComp
	 */
	public TargetPropertiesMenu( final IQMLModelContext context, Object parent, final List<IProperty> propertyList, final IComponentInfo compInfo,
			final IComponent targetComp ) {
		// One listener serves every item; it finds the chosen property through the data stored on
		// each item below.
		SelectionListener selListener = new SelectionListener() {

			public void widgetSelected( final SelectionEvent event ) {
				final Callable<Boolean> operation = new Callable<Boolean>() {

					public Boolean call() {
						// When the context has an unrecoverable error nothing is added and the
						// operation reports false.
						if( context.hasAnyUnrecoverableError() ) {
							return false;
						}
						if( event.getSource() instanceof MenuItem ) {
							final MenuItem menuItem = (MenuItem)event.getSource();
							if( menuItem.getData() instanceof IProperty ) {
								IProperty property = (IProperty)menuItem.getData();
								return SemanticModelUtils.addComponentInfoToProperty( property, compInfo, SemanticModelUtils.InsertionAction.CHECK_AND_ADD )
										.isAllowedToCreate();
							}
						}
						return false;
					}
				};
				// The change runs inside writeAccess under the label "Drop component" rather than
				// directly in the event handler.
				context.writeAccess( "Drop component", operation );
			}

			public void widgetDefaultSelected( SelectionEvent event ) {
				;
			}
		};
		if( parent instanceof Control ) {
			this.menu = new Menu( (Control)parent );
		} else if( parent instanceof MenuItem ) {
			Menu cascadeMenu = new Menu( (MenuItem)parent );
			( (MenuItem)parent ).setMenu( cascadeMenu );
			this.menu = cascadeMenu;
		} else {
			// A null parent also ends here, since instanceof is false for null.
			throw new IllegalArgumentException( "TargetPropertiesMenu has to have a non null parent" );
		}
		// With a null list the menu is still created but stays empty.
		if( propertyList != null ) {
			for( IProperty property : propertyList ) {
				MenuItem propertyItem = new MenuItem( this.menu, SWT.PUSH );
				propertyItem.setText( property.getPropertyInfo().getDisplayDesc().getDisplayName() );
				propertyItem.setData( property );
				propertyItem.addSelectionListener( selListener );
			}
		} else {
			return;
		}
	}

	public void show( int x, int y ) {
		this.menu.setLocation( x, y );
		this.menu.setVisible( true );
	}

	public void hide( int x, int y ) {
		// The coordinates are not used; the menu is only made invisible.
		this.menu.setVisible( false );
	}

	public void dispose() {
		this.menu.dispose();
	}
}
