#include <stdio.h>

int main(void)
{
	printf("Hello from the device\n");
	return 0;
}
