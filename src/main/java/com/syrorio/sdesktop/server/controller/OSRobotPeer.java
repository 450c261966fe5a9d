/*
 * Reads screen pixels into a caller's array by calling a JDK RobotPeer's private pixel methods
 * through reflection. The constructor picks an adapter from the peer's class name: the X11 peer,
 * the Windows peer, or either of the two macOS robot classes. Each adapter looks up its fields and
 * methods once when it is built, so each grab only invokes them. Any lookup failure propagates out
 * of the constructor, and MultiScreenMapper turns that into a null wrapper.
 */
package com.syrorio.sdesktop.server.controller;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.peer.RobotPeer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OSRobotPeer
{
    /**
     * The platform adapter chosen in the constructor; every grab goes through it.
     */
    private AbstractPeer peer;

    public OSRobotPeer( RobotPeer rp, int peerIndex, Rectangle bounds ) throws Throwable
    {
        Class rpClass = rp.getClass();
        String rpClassName = rpClass.getName();
        if( rpClassName.equals( "sun.awt.X11.XRobotPeer" ) )
            peer = new LinuxRobotPeer( rp, rpClass );
        else if( rpClassName.equals( "sun.awt.windows.WRobotPeer" ) )
            peer = new WindowsRobotPeer( rp, rpClass );
        else if( rpClassName.equals( "apple.awt.CRobot" ) || rpClassName.equals( "sun.lwawt.macosx.CRobot" ) )
            peer = new MacRobotPeer( peerIndex, rp, rpClass, bounds );
    }

    /**
     * The adapters return the same array they were given, with the pixels written into it.
     */
    public int[] getRGBPixels( Rectangle grabby, int dest[] ) throws Throwable
    {
        return peer.getRGBPixels( grabby, dest );
    }

    class WindowsRobotPeer implements AbstractPeer
    {
        /**
         * Optional: left null when the peer class has no "offset" field, and grabs then use grabby
         * unchanged.
         */
        Field offsetField;
        Method getRGBPixelsImpl;

        RobotPeer rp;

        public WindowsRobotPeer( RobotPeer rp, Class rpClass ) throws SecurityException, NoSuchMethodException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
        {
            this.rp = rp;
            // Resolved once. Unlike the offset field, a missing method throws from the
            // constructor.
            getRGBPixelsImpl = rpClass.getDeclaredMethod( "getRGBPixels", int.class, int.class, int.class, int.class, int[].class );
            getRGBPixelsImpl.setAccessible( true );
            try
            {
                offsetField = rpClass.getDeclaredField( "offset" );
                offsetField.setAccessible( true );
            }catch(Throwable t)
            {
                offsetField = null;
            }
        }

        public int[] getRGBPixels( Rectangle grabby, int dat[] ) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
        {
            // Cloned so the caller's rectangle, which MultiScreenMapper still uses for copy
            // offsets, is not moved.
            Rectangle grabby2 = (Rectangle)grabby.clone();
            // Shift by the peer's offset when it has one
            if( offsetField != null )
            {
                Object offsetValue = offsetField.get( rp );
                // Accepts a Point or a Rectangle. For example, an offset of (-1280,0) moves x=1500
                // to 220, and any other type leaves the rectangle as it is.
                if( offsetValue instanceof Point )
                {
                    Point offset = (Point)offsetValue;
                    grabby2.translate( offset.x, offset.y );
                }
                else if( offsetValue instanceof Rectangle )
                {
                    Rectangle offset = (Rectangle)offsetValue;
                    grabby2.translate( offset.x, offset.y );
                }
            }

            // Integers are boxed for Method.invoke. The private method's return value is ignored
            // because the pixels land in dat.
            getRGBPixelsImpl.invoke( rp, new Integer( grabby2.x ), new Integer( grabby2.y ), new Integer( grabby2.width ), new Integer( grabby2.height ), dat );
            return dat;
        }
    }

    class LinuxRobotPeer implements AbstractPeer
    {
        /**
         * The peer's graphics config field, read again on every grab so the current value is
         * passed.
         */
        Field xgc;
        Method getRGBPixelsImpl;
        RobotPeer rp;
        Object xgcValue;

        public LinuxRobotPeer( RobotPeer rp, Class rpClass ) throws SecurityException, NoSuchMethodException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException
        {
            this.rp = rp;
            // The private method takes an X11GraphicsConfig first, so that class is loaded by name
            // to build the lookup signature.
            getRGBPixelsImpl = rpClass.getDeclaredMethod( "getRGBPixelsImpl", Class.forName( "sun.awt.X11GraphicsConfig" ), int.class, int.class, int.class, int.class, int[].class );
            getRGBPixelsImpl.setAccessible( true );
            xgc = rpClass.getDeclaredField( "xgc" );
            xgc.setAccessible( true );
        }

        public int[] getRGBPixels( Rectangle grabby, int dat[] ) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
        {
            xgcValue = xgc.get( rp );
            getRGBPixelsImpl.invoke( rp, xgcValue, new Integer( grabby.x ), new Integer( grabby.y ), new Integer( grabby.width ), new Integer( grabby.height ), dat );
            return dat;
        }
    }


    class MacRobotPeer implements AbstractPeer
    {
        Method getScreenPixelsImpl;
        Method getScreenPixelsImpl2;
        RobotPeer rp;
        /**
         * Device index and that screen's bounds, as given by MultiScreenMapper.
         */
        int peerIndex;
        Rectangle bounds;

        public MacRobotPeer( int peerIndex, RobotPeer rp, Class rpClass, Rectangle bounds ) throws SecurityException, NoSuchMethodException, NoSuchFieldException,
                IllegalArgumentException, IllegalAccessException
        {
            this.rp = rp;
            this.peerIndex = peerIndex;
            this.bounds = bounds;
            // The indexed signature is tried first. If it is missing, the other one is required
            // and its failure propagates, so exactly one of the two Method fields ends up set.
            try
            {
                // Variant taking the screen index
                getScreenPixelsImpl = rpClass.getDeclaredMethod( "getScreenPixels", int.class, Rectangle.class, int[].class );
                getScreenPixelsImpl.setAccessible( true );
            }catch(Throwable t)
            {
                // Variant without the screen index
                getScreenPixelsImpl2 = rpClass.getDeclaredMethod( "getScreenPixels", Rectangle.class, int[].class );
                getScreenPixelsImpl2.setAccessible( true );
            }
        }

        public int[] getRGBPixels( Rectangle grabby, int[] dat ) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
        {
            if( getScreenPixelsImpl != null )
            {
                // The indexed variant takes coordinates relative to its screen: bounds x=1920 with
                // grabby x=2000 gives 80.
                Rectangle r2 = new Rectangle( grabby.x - bounds.x, grabby.y - bounds.y, grabby.width, grabby.height );
                getScreenPixelsImpl.invoke( rp, new Integer( peerIndex ), r2, dat );
            }else
            {
                // The variant without an index gets grabby unchanged.
                getScreenPixelsImpl2.invoke( rp, grabby, dat );
            }
            return dat;
        }
    }


    /**
     * Common contract of the adapters: fill dest with the pixels of grabby and return it.
     */
    interface AbstractPeer
    {
        public int[] getRGBPixels( Rectangle grabby, int dest[] ) throws Throwable;
    }
}
