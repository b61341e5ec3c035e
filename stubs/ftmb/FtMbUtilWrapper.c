int dsmread(const char *p, char *b, int l){return 3;}
