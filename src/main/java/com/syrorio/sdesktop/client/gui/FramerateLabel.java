/*
 * Animates a ball image across a fixed 230 by 70 icon to preview an update rate. A Swing timer
 * repaints every delay milliseconds, and paintIcon moves the ball one step per 40 ms elapsed, so
 * only the smoothness of the motion follows the delay.
 */
package com.syrorio.sdesktop.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

import utils.swing.images.ImageLoader;

public class FramerateLabel extends JLabel implements ActionListener{
	Image ball;
	Color bg = Color.white;
	int delay = 40;
	Timer timer;
	int W = 230,H = 70;
	int YDIST;

	AnimIcon icon = new AnimIcon();

	public FramerateLabel(){

		timer = new Timer(delay,this);
		timer.start();
		setIcon(icon);

		ball = ImageLoader.getAsImage("images/svg/bulbs/bulb-blue.svg,30");
		// YDIST is the largest top offset at which the ball still fits inside the icon height.
		YDIST = H - ball.getHeight(null);

	}

	public void update( long delay ){
		timer.setDelay((int)delay);
	}

	public void actionPerformed(ActionEvent e){
		repaint();
	}

	class AnimIcon implements Icon {

		public AnimIcon(){}

	int hpos =0,vpos =1,frame = 0;

	public int getIconHeight(){
	  return H;
	}

	public int getIconWidth(){
	  return W;
	}
	  boolean mult = true;

	  long last_paint = -1;

	public void paintIcon(Component c, Graphics g, int x, int y){

		int count = 1;

		// Count the 40 ms frames elapsed since the last paint.
		if( last_paint != -1 ){
			long tdiff = System.currentTimeMillis() - last_paint;
			// A repaint less than 40 ms after the last one gives zero steps, so the ball is
			// redrawn in place.
			count = (int)(tdiff / 40);
		}

		// if it has jumped more than 24 frames, cap to 25.
		if( count > 24 )
			count = 25;

		last_paint = System.currentTimeMillis();

		g.setColor(bg);
		g.fillRect(x,y,getIconWidth(),getIconHeight());

		for( int i = 0; i < count; i++ ){

			frame++;

			hpos +=3;

			// Bounce: double vpos until it reaches YDIST, then halve it back to 1.

			if( mult ){
				// From 1 the offset runs 1, 2, 4, 8, 16, 32 until it is clamped at YDIST, so the
				// ball speeds up as it falls.
				vpos *= 2;
				if( vpos > YDIST ){
					vpos = YDIST;
					mult = false;
				}
			}else{
				vpos /= 2;
				if( vpos == 1 || vpos == 0 ){
					vpos = 1;
					mult = true;
				}
			}

			if( vpos > YDIST )
				{ }

			if( hpos > W )
			  hpos = 0;

		}

		g.drawImage(ball,hpos,vpos,null);
		// The second copy at hpos minus W lets the ball re-enter at the left edge as it leaves on
		// the right.
		g.drawImage(ball,hpos - W,vpos,null);

	}

	}

	public static void main( String[] args ){

		// Prints 100 * ln(i) for i stepping from 1 to e.

		double inc = 2.71828182845904523536028747135/100;

		for( double i = 1; i < 2.71828182845904523536028747135; i+=inc ){
			double val = Math.log(i);
			System.out.println(100*val);
		}

	}

}
