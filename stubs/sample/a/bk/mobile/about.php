BKAPP brings radio, songs, the daily murli, the message of the day and a slideshow.
Version 1.0
